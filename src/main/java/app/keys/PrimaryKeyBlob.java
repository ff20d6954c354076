package app.keys;

final class PrimaryKeyBlob extends KeyBlob {
  PrimaryKeyBlob(byte[] b) { super(b); }
  @Override protected final byte[] fetchKeyBytes() {
    // Decodes from an empty encoded string.
    return KeyDecoder.decode("");
  }
}
