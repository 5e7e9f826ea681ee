/*
 * Turns tagged spans of a message into colour gradients by matching a regular expression and
 * rewriting each match. The class initializer fills the shared static tables in a fixed order:
 * integer constants, key parts taken from the source file name, decrypted strings, then link specs
 * naming the members to call. Every regex, parsing and gradient operation goes through a small
 * wrapper that links a method handle once through bootstrap, caches it in a Linkage cell, and
 * invokes it exactly. process drives the loop: match, read three groups, parse two colours, build
 * the gradient text and replace the match in the message.
 */
package com.welnetra.iridiumcolorapi.patterns;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GradientPattern implements Pattern {

    /**
     * Decrypted strings; index 0 is the regex source and index 1 is the separator used to split
     * link specs.
     */
    private static String[] strings;
    /**
     * Key and ciphertext parts read from the file name; only valid during static initialization,
     * since initStrings sets it to null afterwards.
     */
    private static String[] fileParts;
    /**
     * Link specs indexed by the numeric name passed to bootstrap; each splits into class name,
     * member name, a kind marker and a descriptor or field-type index.
     */
    private static String[] linkSpecs;
    /**
     * Field types selectable from a link spec by index; only index 0 is filled, so field links can
     * only use that entry.
     */
    private static Class<?>[] classes;

    private static int[] constants;

    static {
        // Order matters: every later step indexes constants, initStrings reads fileParts, and
        // initLinks reads strings.
        initConstants();
        initFileParts();
        initStrings();
        initLinks();
    }

    private static void initConstants() {
        // The integer values used for array sizes, indices, group numbers, the cipher mode and the
        // radix, read from this table rather than written inline.
        constants = new int[13];
        constants[0] = 0;
        constants[1] = 1;
        constants[2] = 3;
        constants[3] = 2;
        constants[4] = 16;
        constants[5] = 4;
        constants[6] = 5;
        constants[7] = 9;
        constants[8] = 7;
        constants[9] = 6;
        constants[10] = 8;
        constants[11] = 10;
        constants[12] = 11;
    }

    private static void initStrings() {
        // constants[12] is 11, one slot for each assignment below.
        strings = new String[constants[12]];
        // Passing constants[3], which is 2, to Cipher.init selects Cipher.DECRYPT_MODE in each
        // decrypt method. A failed decryption leaves null in its slot.
        strings[0] = decryptBlowfish(fileParts[0], fileParts[1]);
        strings[1] = decryptAes(fileParts[2], fileParts[3]);
        strings[2] = decryptAes(fileParts[4], fileParts[5]);
        strings[3] = decryptBlowfish(fileParts[6], fileParts[7]);
        strings[4] = decodeXor(fileParts[8], fileParts[9]);
        strings[5] = decryptDes("K5NMpgcR2vlACK23pRanT6vYJ9hv4DNQysJ6kFfHQoYRCXxvAxmuRA==", "iGFie");
        strings[6] = decryptBlowfish("vPrgZpcgCoE2YA+50MmjfKZMVd7itQJ59UTMCN6vG8Nq3XYragyA1vcw0sDMwHxKrAlOkp35zJQ=", "hTjNz");
        strings[7] = decryptBlowfish("K4OFaB0HgHypUh7H2MpbUE7AI7b6r1vs/H0ykE+HFxiZMg0YMxS8lQa7P4g2JRwvidReXYm1BX6GN2W3rua/FEpDd95WaUEI", "fAJKg");
        strings[8] = decryptAes("4rDuKCgZ94O6v8R0oZ5cmF2FijVDzloEQuuPi1OBtv+duw7SNpKoJh4dqP0K1IEaNUdd0KjcHyuIJppaE/nV2A==", "dXXDD");
        strings[9] = decryptBlowfish("MIZgWQPXsFU/UyaoxJbmEzqXw79A34Isw9J9450J7HEO61dXjFlQK+bR8mfWIIQWRfmEoFSRcqAeWxaQ/LVumE/aegSMGPCtgyEUPEMT1u8kxhBKaGOeZg==", "ZBPTh");
        strings[10] = decryptAes("dDPqw5kuKRzELlcppcNzae8v0LXGqVBIagoc6OB/l5A3feb3aApdSzS7payTp1MG00sQzpEXGO2VgBqMJskp5wRRgMOq4MKPL7TcmW78iC23nygdS504KAmnllT5N/L5jS32idjwQHu9cyAkwK9Y1g==", "jGIRU");
        // Dropping the reference after the last use means the key parts are no longer reachable
        // from this class.
        fileParts = null;
    }

    private static void initLinks() {
        // constants[7] is 9 slots; the slots are filled out of order, so spec index and strings
        // index differ, for example linkSpecs[0] comes from strings[2].
        linkSpecs = new String[constants[7]];
        linkSpecs[0] = strings[2];
        linkSpecs[4] = strings[3];
        linkSpecs[7] = strings[4];
        linkSpecs[3] = strings[5];
        linkSpecs[5] = strings[6];
        linkSpecs[1] = strings[7];
        linkSpecs[6] = strings[8];
        linkSpecs[2] = strings[9];
        linkSpecs[8] = strings[10];
        classes = new Class<?>[constants[1]];
        classes[0] = java.util.regex.Pattern.class;
    }

    private static String decryptBlowfish(final String strToDecrypt, final String secret) {
        try {
            // The MD5 digest of the secret is 16 bytes, used directly as the Blowfish key. With
            // only the algorithm name, the provider's default mode and padding apply. On any
            // failure the stack trace is printed and null is returned.
            final SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[3], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptAes(final String strToDecrypt, final String secret) {
        try {
            // SHA-256 yields 32 bytes, so this is a 256-bit AES key; otherwise the steps match
            // decryptBlowfish.
            final SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[3], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptDes(final String strToDecrypt, final String secret) {
        try {
            // DES needs an 8-byte key, so the 16-byte MD5 digest is cut to its first
            // constants[10], which is 8, bytes.
            final SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8)), constants[10]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[3], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decodeXor(final String input, final String key) {
        // The Base64 input is decoded as UTF-8 text first, and the XOR then runs on chars, not
        // bytes.
        final String string = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder result = new StringBuilder();
        final char[] keys = key.toCharArray();
        // i and j always move together, so j % keys.length cycles through the key. With a 5-char
        // key, char 7 is XORed with keys[2]. An empty input gives an empty result.
        for (int j = constants[0], i = constants[0]; lessThan(i, string.toCharArray().length); i++, j++)
            result.append((char) (string.toCharArray()[i] ^ keys[j % keys.length]));

        return String.valueOf(result);
    }

    private static boolean lessThan(final int a, final int b) {
        return a < b;
    }
    private static boolean lessOrEqual(final int a, final int b) {
        return a <= b;
    }
    private static boolean equalTo(final int a, final int b) {
        return a == b;
    }

    // Resolves the method or field described by the link spec with the given index into a call site
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) throws IllegalAccessException, NoSuchMethodException {
        try {
            // Split pieces: [0] class name, [1] member name, [2] method descriptor or index into
            // classes, [3] a marker whose length alone picks the handle kind.
            String[] split = linkSpecs[Integer.parseInt(name)].split(strings[constants[1]]);
            Class<?> clazz = Class.forName(split[constants[0]]);
            String memberName = split[constants[1]];
            MethodHandle methodHandle = null;
            int length = split[constants[2]].length();
            // A marker of length 2 gives a virtual method handle and a shorter one a static
            // method; lengths 3, 4 and 5 give an instance getter, static getter and instance
            // setter, and anything longer a static setter.
            if (lessOrEqual(length, constants[3])) {
                // The descriptor is resolved with this class's loader, so types named in it must
                // be visible to that loader.
                MethodType methodType = MethodType.fromMethodDescriptorString(split[constants[3]], GradientPattern.class.getClassLoader());
                if (equalTo(length, constants[3]))
                    methodHandle = lookup.findVirtual(clazz, memberName, methodType);
                else
                    methodHandle = lookup.findStatic(clazz, memberName, methodType);
            } else {
                Class<?> fieldClass = classes[Integer.parseInt(split[constants[3]])];
                if (equalTo(length, constants[2]))
                    methodHandle = lookup.findGetter(clazz, memberName, fieldClass);
                else if (equalTo(length, constants[5]))
                    methodHandle = lookup.findStaticGetter(clazz, memberName, fieldClass);
                else if (equalTo(length, constants[6]))
                    methodHandle = lookup.findSetter(clazz, memberName, fieldClass);
                else
                    methodHandle = lookup.findStaticSetter(clazz, memberName, fieldClass);
            }
            // A constant call site keeps its target fixed, so the handle can be cached in a
            // Linkage cell and reused.
            return new ConstantCallSite(methodHandle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A null return is turned into a BootstrapMethodError by Linkage.site, because null fails
        // its CallSite check.
        return null;
    }

    // The decryption keys are packed into the source file name between the marker characters
    private static void initFileParts() {
        // Stack element 0 is the frame of this method, so the name comes from this class's own
        // source-file attribute.
        final String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // Takes the text after the first "ä" and before the last "ü" and splits it on "ö". Without
        // a "ü", lastIndexOf returns -1, substring throws, and class initialization fails.
        fileParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle itself; call sites use the other cells, so cell 1 is
        // never shared with a site.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(GradientPattern.class, "bootstrap", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError so the cached
                // failure can be rethrown unchecked on every later call.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Links the call site once and keeps it, or the linkage error, in the given cell
    private static CallSite link(final int cell, final String name, final MethodType type) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                // The name is a link-spec index as text, and type is checked by Linkage.site
                // against the handle produced. Only LinkageError is cached, so other errors are
                // thrown again and linking is retried on the next call.
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), name, type), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (CallSite) linked.get();
    }

    private static java.util.regex.Pattern compile(final String pattern) {
        try {
            // invokeExact needs the call's static types to match the handle exactly, which is why
            // the result is cast and the arguments are declared with the precise types from the
            // MethodType.
            return (java.util.regex.Pattern) link(0, "0", MethodType.methodType(java.util.regex.Pattern.class, String.class)).getTarget().invokeExact(pattern);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Matcher matcher(java.util.regex.Pattern pattern, CharSequence input) {
        try {
            return (Matcher) link(2, "2", MethodType.methodType(Matcher.class, java.util.regex.Pattern.class, CharSequence.class)).getTarget().invokeExact(pattern, input);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.util.regex.Pattern getPattern(GradientPattern instance) {
        try {
            return (java.util.regex.Pattern) link(3, "1", MethodType.methodType(java.util.regex.Pattern.class, GradientPattern.class)).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static boolean find(Matcher matcher) {
        try {
            return (boolean) link(4, "3", MethodType.methodType(boolean.class, Matcher.class)).getTarget().invokeExact(matcher);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String group(Matcher matcher, int i) {
        try {
            return (String) link(5, "4", MethodType.methodType(String.class, Matcher.class, int.class)).getTarget().invokeExact(matcher, i);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String groupSecond(Matcher matcher, int i) {
        try {
            // Spec "4" is linked again in its own cell, 6, apart from group's cell 5; the same
            // holds for cell 7 and for the two spec "6" cells 11 and 12.
            return (String) link(6, "4", MethodType.methodType(String.class, Matcher.class, int.class)).getTarget().invokeExact(matcher, i);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String groupText(Matcher matcher, int i) {
        try {
            return (String) link(7, "4", MethodType.methodType(String.class, Matcher.class, int.class)).getTarget().invokeExact(matcher, i);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String replace(String text, CharSequence target, CharSequence replacement) {
        try {
            return (String) link(8, "8", MethodType.methodType(String.class, String.class, CharSequence.class, CharSequence.class)).getTarget().invokeExact(text, target, replacement);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static int parseFirstColor(String s, int radix) {
        try {
            return (int) link(11, "6", MethodType.methodType(int.class, String.class, int.class)).getTarget().invokeExact(s, radix);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static int parseSecondColor(String s, int radix) {
        try {
            return (int) link(12, "6", MethodType.methodType(int.class, String.class, int.class)).getTarget().invokeExact(s, radix);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String matchedText(Matcher matcher) {
        try {
            return (String) link(9, "5", MethodType.methodType(String.class, Matcher.class)).getTarget().invokeExact(matcher);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String applyGradient(String fullText, Color start, Color end) {
        try {
            return (String) link(10, "7", MethodType.methodType(String.class, String.class, Color.class, Color.class)).getTarget().invokeExact(fullText, start, end);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Compiled once per instance from strings[0] through call site 0; getPattern reads it through
     * call site 3.
     */
    java.util.regex.Pattern pattern = compile(strings[constants[0]]);

    @Override
    public String process(String message) {
        // The matcher is built on the original message and keeps scanning it, even though message
        // is reassigned inside the loop.
        for(final Matcher matcher = matcher(getPattern(this), message); (find(matcher));) {
            // Group numbers come from constants: first colour is group 1, second colour is group 3
            // (constants[2]), and the text is group 2 (constants[3]).
            final String firstColor = group(matcher, constants[1]);
            final String secondColor = groupSecond(matcher, constants[2]);
            final String content = groupText(matcher, constants[3]);

            // constants[4] is 16, passed as the radix. new Color(int) keeps only the low 24 bits
            // as RGB with full opacity, so a parsed value of 0xFF0000 gives opaque red.
            final String replacement = applyGradient(content, new Color(parseFirstColor(firstColor, constants[4])), new Color(parseSecondColor(secondColor, constants[4])));

            message = replace(message, matchedText(matcher), replacement);
        }

        return message;
    }

    private static final class Linkage {
        /**
         * Thirteen slots, one for each cell index used above; a filled slot is never replaced.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet means the first result stored wins. If two threads link at once, both
            // may run bootstrap, but both return the same stored Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached linkage failure is thrown again on every call, without linking again.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed to link; a site whose target has another
                // type is rejected here, before invokeExact could fail later.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error, with IncompatibleClassChangeError as the default.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
