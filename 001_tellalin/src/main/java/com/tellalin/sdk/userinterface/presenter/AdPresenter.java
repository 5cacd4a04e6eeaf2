/*
 * The timer, close and click calls that a card presenter answers for.
 */
package com.tellalin.sdk.userinterface.presenter;

/**
 * What the ad activity asks of a card presenter.
 */
public interface AdPresenter {

    void startTimer(long delayMillis);

    void stopTimer();

    void onClose();

    void handleClick(String url, CardConstants.CardType cardType);
}
