package io.validate.memberme.model;

/**
 * One row of the card list: a voucher, a stamp card or a reward.
 */
public class Card {
    public String title, img_url, qr_url, id, card_name, rw_code, reward_expiry_date, organization;
}
