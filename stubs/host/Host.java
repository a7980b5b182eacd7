// The start: a short example that does the host platform's part (that platform isn't here).
package host;

import com.norlelio.authentication.kineticcore.KineticCoreIdentityStore;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.config.ConfigurableProperty;

import java.util.HashMap;
import java.util.Map;

public class Host {

    public static void main(String[] args) throws AuthenticatorException {
        Map<String,String> properties = new HashMap<String,String>();
        for (ConfigurableProperty property : KineticCoreIdentityStore.CONFIGURABLE_PROPERTIES) {
            properties.put(property.getName(), System.getProperty(property.getName(), property.getValue()));
        }
        IdentityStore store = new KineticCoreIdentityStore();
        store.initialize(properties);

        Identity identity;
        try {
            if (args.length == 3 && args[0].equals("login")) {
                identity = store.login(args[1], args[2]);
            } else if (args.length == 2 && args[0].equals("lookup")) {
                identity = store.lookup(args[1]);
            } else {
                System.out.println("Usage: login <login> <password> | lookup <login>");
                return;
            }
        } catch (AuthenticatorException e) {
            System.out.println(e.getMessage());
            System.exit(1);
            return;
        }
        System.out.println(identity == null ? "null" : identity.toJsonString());
        store.logout(identity);
    }
}
