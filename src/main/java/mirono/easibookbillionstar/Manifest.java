package mirono.easibookbillionstar;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name as a string constant. It is built on the package name.
         */
        public static final String C2D_MESSAGE="com.mirono.easibookbillionstar.permission.C2D_MESSAGE";
    }
}
