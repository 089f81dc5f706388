/*
 * A holder of public string fields with no behavior; callers set and read them directly.
 */
package io.validate.memberme.model.membercard;

public class MemberIdCard {
    public String templete_img_url, validate_id, membername, member_id, renewal, subscription;
}
