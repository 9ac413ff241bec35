// Stand-in for the Facebook SDK: the type alone, as nothing calls it.
package com.facebook.login;

public class LoginFragment {
}
