package stubs.server;

import Objects.GeneralRO;
import Services.Common.InvalidField;
import Services.Common.ServiceError;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.deser.ValueInstantiators;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The JSON side of the server: one ObjectMapper configured like the app's ServiceHelper
 * (dates as ISO text, unknown properties ignored), and the ServiceError helpers.
 *
 * The app's request classes (Services.**.IO and the *LoginDTO bases) have only constructors with
 * arguments, since the app only ever writes them. So that the server can read requests into those
 * very classes, a request class without a no-argument constructor is built through its shortest
 * public constructor with neutral arguments (null, 0, false), after which Jackson sets the fields
 * the JSON carries.
 */
final class Json {
    static final ObjectMapper MAPPER = create();

    private Json() {
    }

    private static ObjectMapper create() {
        ObjectMapper m = new ObjectMapper();
        m.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        m.registerModule(new SimpleModule("app-request-classes") {
            @Override
            public void setupModule(SetupContext context) {
                super.setupModule(context);
                context.addValueInstantiators(new ValueInstantiators.Base() {
                    @Override
                    public ValueInstantiator findValueInstantiator(DeserializationConfig config, BeanDescription desc,
                                                                   ValueInstantiator dflt) {
                        Class<?> type = desc.getBeanClass();
                        if ((dflt != null && dflt.canCreateUsingDefault()) || type.isInterface()
                                || Modifier.isAbstract(type.getModifiers()) || !type.getName().startsWith("Services.")) {
                            return dflt;
                        }
                        return new NeutralArgumentsInstantiator(type);
                    }
                });
            }
        });
        return m;
    }

    /** Builds an object through its shortest public constructor, passing neutral arguments. */
    private static final class NeutralArgumentsInstantiator extends ValueInstantiator.Base {
        NeutralArgumentsInstantiator(Class<?> type) {
            super(type);
        }

        @Override
        public boolean canCreateUsingDefault() {
            return true;
        }

        @Override
        public Object createUsingDefault(DeserializationContext ctxt) throws IOException {
            Constructor<?>[] constructors = getValueClass().getConstructors();
            Arrays.sort(constructors, Comparator.comparingInt(Constructor::getParameterCount));
            Exception last = null;
            // First try: null for every boxed type; second: zero/false for boxed types too, for
            // constructors that unbox their arguments.
            for (boolean boxedAsZero : new boolean[]{false, true}) {
                for (Constructor<?> c : constructors) {
                    Class<?>[] types = c.getParameterTypes();
                    Object[] args = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        args[i] = neutral(types[i], boxedAsZero);
                    }
                    try {
                        return c.newInstance(args);
                    } catch (Exception e) {
                        last = e;
                    }
                }
            }
            return ctxt.handleMissingInstantiator(getValueClass(), this, null,
                    "cannot build %s: %s", getValueClass().getName(), String.valueOf(last));
        }

        private static Object neutral(Class<?> t, boolean boxedAsZero) {
            if (t == boolean.class || (boxedAsZero && t == Boolean.class)) return false;
            if (t == long.class || (boxedAsZero && t == Long.class)) return 0L;
            if (t == int.class || (boxedAsZero && t == Integer.class)) return 0;
            if (t == double.class || (boxedAsZero && t == Double.class)) return 0d;
            if (t == float.class || (boxedAsZero && t == Float.class)) return 0f;
            if (t == short.class || (boxedAsZero && t == Short.class)) return (short) 0;
            if (t == byte.class || (boxedAsZero && t == Byte.class)) return (byte) 0;
            if (t == char.class || (boxedAsZero && t == Character.class)) return (char) 0;
            return null;
        }
    }

    static ServiceError success() {
        ServiceError e = new ServiceError();
        e.Success = true;
        e.ForceUpdate = false;
        e.InvalidFields = new InvalidField[0];
        return e;
    }

    static GeneralRO failure(String message) {
        ServiceError e = success();
        e.Success = false;
        e.ErrorMessage = message;
        GeneralRO ro = new GeneralRO();
        ro.ServiceError = e;
        return ro;
    }

    static GeneralRO ok() {
        GeneralRO ro = new GeneralRO();
        ro.ServiceError = success();
        return ro;
    }

    /** Sets a successful ServiceError on any response object of the app (they all have that field). */
    static <T> T ok(T ro) {
        try {
            ro.getClass().getField("ServiceError").set(ro, success());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(ro.getClass() + " has no public ServiceError field", e);
        }
        return ro;
    }

    static String sha256Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Compact, single-line UTF-8 JSON. */
    static byte[] bytes(Object value) throws IOException {
        return MAPPER.writeValueAsBytes(value);
    }
}
