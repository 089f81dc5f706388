/*
 * Gson fills the private fields by reflection. It uses the JSON's snake_case names from
 * @SerializedName where they differ, and the field names otherwise. The getters only read values
 * back, and template carries the image URL as a nested object. A key missing from the JSON leaves
 * its field null, as with a card that has no renewal.
 */
package io.validate.memberme.model.membercard;

import com.google.gson.annotations.SerializedName;

/**
 * One member card; renewal is "yyyy-MM-dd HH:mm:ss".
 */
public class Datum {
    @SerializedName("validate_id")
    private String validateId;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String renewal;
    private String subscription;
    @SerializedName("member_id")
    private String memberId;
    private Template template;

    public String getValidateId() {
        return validateId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getRenewal() {
        return renewal;
    }

    public String getSubscription() {
        return subscription;
    }

    public String getMemberId() {
        return memberId;
    }

    public Template getTemplate() {
        return template;
    }

    public static class Template {
        public String url;
    }
}
