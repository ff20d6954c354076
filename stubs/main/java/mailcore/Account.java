package mailcore;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.mail.store.MailStore;
import com.torrofen.printhand.mail.store.Pop3Store;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the mail library's account (the library is not served): the address of its store,
 * protocol://user:password@host:port as jakarta.mail's URLName reads it (imap, imaps, pop3, pop3s).
 */
public class Account implements Parcelable {
    private final String storeUri;

    public Account(String storeUri) {
        this.storeUri = storeUri;
    }

    public String getStoreUri() {
        return storeUri;
    }

    public String getUuid() {
        return UUID.nameUUIDFromBytes(storeUri.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public MailStore getStore() {
        return storeUri.startsWith("pop3") ? new Pop3Store(this) : new MailStore(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storeUri);
    }

    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in.readString());
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
