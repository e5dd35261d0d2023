/*
 * Wraps an OkHttp Cookie so it can go through Java serialization. Both cookie fields are
 * transient, and writeObject and readObject write and read the cookie's fields in a fixed order.
 * getCookie returns the rebuilt cookie after deserialization and the wrapped one before it.
 */
package com.belnoro.sdk.net.cookie;

import okhttp3.Cookie;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableHttpCookie
        implements Serializable {
    private static final long serialVersionUID = 6374381323722046732L;
    private final transient Cookie cookie;
    private transient Cookie clientCookie;

    public SerializableHttpCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    /**
     * Reads values in exactly the order writeObject writes them; changing either side alone
     * misaligns the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();//in.readObject() 读取序列化的对象
        String value = (String) in.readObject();
        Long expiresAt = Long.valueOf(in.readLong());
        String domain = (String) in.readObject();
        String path = (String) in.readObject();
        Boolean secure = Boolean.valueOf(in.readBoolean());
        Boolean httpOnly = Boolean.valueOf(in.readBoolean());
        Boolean hostOnly = Boolean.valueOf(in.readBoolean());

        // Read to keep the stream position; the value is not passed to the builder.
        Boolean persistent = Boolean.valueOf(in.readBoolean());
        Cookie.Builder builder = new Cookie.Builder().name(name).value(value).expiresAt((expiresAt).longValue());

        // A host-only cookie is rebuilt with hostOnlyDomain and others with domain, which keeps
        // the hostOnly flag intact.
        builder = (hostOnly.booleanValue() ? builder.hostOnlyDomain(domain) : builder.domain(domain)).path(path);

        if (secure.booleanValue()) {
            builder = builder.secure();
        }

        if (httpOnly.booleanValue()) {
            builder = builder.httpOnly();
        }

        this.clientCookie = builder.build();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(this.cookie.name());
        out.writeObject(this.cookie.value());
        out.writeLong(this.cookie.expiresAt());
        out.writeObject(this.cookie.domain());
        out.writeObject(this.cookie.path());
        out.writeBoolean(this.cookie.secure());
        out.writeBoolean(this.cookie.httpOnly());
        out.writeBoolean(this.cookie.hostOnly());
        out.writeBoolean(this.cookie.persistent());
    }

    /**
     * After deserialization, the final transient cookie field is null, so the rebuilt clientCookie
     * is returned. On the writing side clientCookie is null and the wrapped cookie is used.
     */
    public Cookie getCookie() {
        Cookie bestCookie = this.cookie;
        if (this.clientCookie != null) {
            bestCookie = this.clientCookie;
        }
        return bestCookie;
    }
}
