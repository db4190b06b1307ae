package com.velrator.myrenesas;

/**
 *
 * Listens to changes in MyVelrator state.
 */
public interface IMyVelratorChangeListener
{
    /**
     * Called when user's login status changes.
     *
     * @param loggedIn The user's new logged in status.
     */
    void loginStatusChanged(boolean loggedIn);
}
