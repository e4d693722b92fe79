/*
 * Reads the mixin config JSON from the classpath and, for each listed client mixin, parses its
 * class file with ASM and finds the @Mixin target. It checks that every @Inject handler names a
 * method the target class declares. It also checks the handler's parameters: CallbackInfo comes
 * last, with either nothing or exactly the target method's parameters before it. The total of
 * three injections catches handlers whose annotation is missing or cannot be read.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.util.Annotations;

/** The mixin config and each injection, read from the class files as Mixin reads them. */
class MixinConfigTest {
    /**
     * Loads a class file as a resource by its internal name. SKIP_CODE reads only the structure
     * and annotations, since method bodies are not needed. The assert fails with the class name if
     * the file is not on the classpath.
     */
    private static ClassNode read(String internalName) throws IOException {
        try (InputStream in = MixinConfigTest.class.getResourceAsStream("/" + internalName + ".class")) {
            assertNotNull(in, internalName);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }

    @Test
    void everyListedMixinInjectsIntoAMethodItsTargetDeclares() throws IOException {
        JsonObject config = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/crusalis_utils.mixins.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        String pkg = config.get("package").getAsString().replace('.', '/');
        List<String> mixins = config.getAsJsonArray("client").asList().stream().map(e -> e.getAsString()).toList();
        // The list must match exactly and in order, so adding or removing a mixin means updating
        // it here.
        assertEquals(List.of("XaeroMinimapMixin", "XaeroWorldMapMixin", "XaerosBanMixin"), mixins);

        int injections = 0;
        for (String name : mixins) {
            ClassNode mixin = read(pkg + "/" + name);
            // @Mixin has class retention, so it is found among the invisible annotations, while
            // @Inject is read from the visible ones below.
            AnnotationNode mixinAnnotation = Annotations.getInvisible(mixin, Mixin.class);
            assertNotNull(mixinAnnotation, name + " has no @Mixin");
            List<Type> targets = Annotations.getValue(mixinAnnotation, "value");
            // Only the first target class in @Mixin's value is checked.
            ClassNode target = read(targets.get(0).getInternalName());

            for (MethodNode handler : mixin.methods) {
                AnnotationNode inject = Annotations.getVisible(handler, Inject.class);
                if (inject == null) continue;
                injections++;
                String selector = Annotations.<List<String>>getValue(inject, "method").get(0);
                // A selector such as "render(F)V" splits into the name "render" and the descriptor
                // "(F)V". A bare name has a null descriptor and matches the first method with that
                // name.
                String targetName = selector.contains("(") ? selector.substring(0, selector.indexOf('(')) : selector;
                String targetDesc = selector.contains("(") ? selector.substring(selector.indexOf('(')) : null;
                MethodNode method = target.methods.stream()
                        .filter(m -> m.name.equals(targetName) && (targetDesc == null || m.desc.equals(targetDesc)))
                        .findFirst().orElse(null);
                assertNotNull(method, name + " injects into " + selector + ", which " + target.name + " does not declare");

                Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
                // The last parameter must be exactly CallbackInfo, not a subclass such as
                // CallbackInfoReturnable.
                assertEquals(Type.getType(CallbackInfo.class), handlerArgs[handlerArgs.length - 1], name + "." + handler.name);
                Type[] before = Arrays.copyOf(handlerArgs, handlerArgs.length - 1);
                // Either shape passes: the callback alone, or the target's full argument list
                // followed by the callback.
                assertTrue(before.length == 0 || Arrays.equals(before, Type.getArgumentTypes(method.desc)), name + "." + handler.name);
            }
        }
        assertEquals(3, injections);
    }
}
