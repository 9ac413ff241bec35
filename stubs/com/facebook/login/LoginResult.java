// Stand-in for the Facebook SDK: a login's success; the account is the
// current AccessToken.
package com.facebook.login;

public class LoginResult {
}
