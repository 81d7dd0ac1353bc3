/*
 * Holds one virtual card's details as plain strings plus a resource id. The values are set once in
 * the constructor and read through getters. VirtualCardAdapter masks, groups and colours the card
 * from these values.
 */
package com.velvirex.servicemanapp.models;

public class VirtualCard {
    private String name;
    private String balance;
    /**
     * Read as a raw character string; the adapter groups it by fours or keeps only its last four
     * characters.
     */
    private String cardNumber;
    private String validThru;
    private String cvv;
    /**
     * A resource id that the adapter resolves as a colour for the card background.
     */
    private int backgroundResId;

    public VirtualCard(String name, String balance, String cardNumber, String validThru, String cvv, int backgroundResId) {
        this.name = name;
        this.balance = balance;
        this.cardNumber = cardNumber;
        this.validThru = validThru;
        this.cvv = cvv;
        this.backgroundResId = backgroundResId;
    }

    public String getName() {
        return name;
    }

    public String getBalance() {
        return balance;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getValidThru() {
        return validThru;
    }

    public String getCvv() {
        return cvv;
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }
}
