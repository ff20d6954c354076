package app.keys;

final class SecondaryKeyBlob extends KeyBlob {
  SecondaryKeyBlob(byte[] b) { super(b); }
  @Override protected final byte[] fetchKeyBytes() {
    // Decodes from an empty encoded string.
    return KeyDecoder.decode("");
  }
}
