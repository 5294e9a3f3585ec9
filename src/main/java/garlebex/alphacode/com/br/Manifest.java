/*
 * Exposes one package-prefixed permission name as a compile-time string constant.
 */
package garlebex.alphacode.com.br;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE
                = "garlebex.alphacode.com.br.permission.C2D_MESSAGE";
    }
}
