/*
 * Gson maps the underscore-prefixed key to metadata through @SerializedName; message is typed
 * Object, so any JSON shape for it, null included, is read without failing.
 */
package io.validate.memberme.model.membercard;

import com.google.gson.annotations.SerializedName;

import io.validate.memberme.model.Metadata;

import java.util.List;

/**
 * The member-cards response: {"_metadata":{"status"},"data":[...],"message"}.
 */
public class Membercards {
    @SerializedName("_metadata")
    private Metadata metadata;
    private List<Datum> data;
    private Object message;

    public Metadata getMetadata() {
        return metadata;
    }

    public List<Datum> getData() {
        return data;
    }

    public Object getMessage() {
        return message;
    }
}
