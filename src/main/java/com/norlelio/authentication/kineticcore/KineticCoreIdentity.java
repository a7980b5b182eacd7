/*
 * Gives Kinetic Core identities a "Local" property of "No" at construction.
 */
package com.norlelio.authentication.kineticcore;

import com.norlelio.core.v1.authentication.BasicIdentity;

public class KineticCoreIdentity extends BasicIdentity {

    public KineticCoreIdentity(String uniqueId) {
        super(uniqueId);
        this.setProperty("Local", "No");
    }
}
