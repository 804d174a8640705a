package app.params;

import m4.a_2;
import o4.f_2;
import o4.j_2;

/**
 * Its overrides only narrow the return types. Each copy method casts the result of super.f_5() to
 * Params, so copies keep this type.
 */
public final class Params extends a_2 {
    static {
        f_2.h(ParamsSnapshot.class);
    }

    @Override
    public final j_2 a_5() {
        return (Params) super.f_5();
    }

    @Override
    public final Object clone() {
        return (Params) super.f_5();
    }

    @Override
    public final void d(String key, Object value) {
        super.g(key, value);
    }

    @Override
    public final a_2 f_5() {
        return (Params) super.f_5();
    }

    /**
     * Stores the pair exactly as d() does, then returns this same instance so calls can be
     * chained.
     */
    @Override
    public final a_2 g(String key, Object value) {
        super.g(key, value);
        return this;
    }

    /**
     * A nested variant with the same overrides as Params, but copies are cast to ParamsSnapshot.
     */
    public static final class ParamsSnapshot extends a_2 {
        @Override
        public final j_2 a_5() {
            return (ParamsSnapshot) super.f_5();
        }

        @Override
        public final Object clone() {
            return (ParamsSnapshot) super.f_5();
        }

        @Override
        public final void d(String key, Object value) {
            super.g(key, value);
        }

        @Override
        public final a_2 f_5() {
            return (ParamsSnapshot) super.f_5();
        }

        @Override
        public final a_2 g(String key, Object value) {
            super.g(key, value);
            return this;
        }
    }
}
