/*
 * Stand-in for the Facebook SDK's LoginResult (facebook-login): a successful login. The stand-in
 * LoginManager never logs in, so none is made.
 */
package com.facebook.login;

public class LoginResult {
    private LoginResult() {
    }
}
