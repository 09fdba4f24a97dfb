/*
 * Callbacks a page fragment calls on its host activity: pages, exit, connection.
 */
package com.v4v.base.Interface;

public interface activity_communicator {
    void ShowInfoPopUp();
    void ShowLoginPage();
    void ShowSignUpPage();
    void ExitFromApplication();
    void ConnectWithVPN(Integer SelectedServer, String Location);
}
