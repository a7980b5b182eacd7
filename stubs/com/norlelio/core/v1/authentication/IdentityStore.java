// Stand-in for the platform's API (the program that loads this plug-in isn't here).
package com.norlelio.core.v1.authentication;

import java.util.Map;

public interface IdentityStore {
    void initialize(Map<String,String> properties);
    Identity login(String login, String password) throws AuthenticatorException;
    Identity lookup(String login) throws AuthenticatorException;
    void logout(Identity identity) throws AuthenticatorException;
}
