// Stand-in for the platform's API (the program that loads this plug-in isn't here).
package com.norlelio.core.v1.authentication;

public interface Identity {
    String toJsonString();
}
