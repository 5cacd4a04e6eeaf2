/*
 * Names the actions a card can perform and the two card kinds; ImageCardPresenter passes them to
 * performAction and cardEnded.
 */
package com.tellalin.sdk.userinterface.presenter;

public final class CardConstants {

    public enum CardAction {
        ACTION_ADD_CALENDAR, ACTION_DIAL, ACTION_SMS, ACTION_MAIL_TO, ACTION_INTENT, ACTION_VIEW
    }

    /** the start card is card 1 of a campaign, the end card card 2 */
    public enum CardType {
        AD_TYPE_START_CARD, AD_TYPE_END_CARD
    }
}
