/*
 * Holds one loan offer's display strings (title, EMI, interest, due date and badge text). All
 * values are ready-formatted text, set once in the constructor and only read back through getters,
 * with no parsing or validation.
 */
package com.velvirex.servicemanapp.models;

public class LoanOffer {
    private String title;
    private String emi;
    private String interest;
    private String dueDate;
    private String badgeText;

    public LoanOffer(String title, String emi, String interest, String dueDate, String badgeText) {
        this.title = title;
        this.emi = emi;
        this.interest = interest;
        this.dueDate = dueDate;
        this.badgeText = badgeText;
    }

    public String getTitle() {
        return title;
    }

    public String getEmi() {
        return emi;
    }

    public String getInterest() {
        return interest;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getBadgeText() {
        return badgeText;
    }
}
