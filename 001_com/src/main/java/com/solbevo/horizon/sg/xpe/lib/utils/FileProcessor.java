/*
 * Reads the CustomizationScript.txt classpath resource as UTF-8 text and returns it with the
 * LCM_SPEC and VM_NAME placeholders replaced by the caller's values.
 */
package com.solbevo.horizon.sg.xpe.lib.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

@Slf4j
public class FileProcessor {

    ClassLoader classLoader = FileProcessor.class.getClassLoader();

    private static final String FILE_NAME = "CustomizationScript.txt";

    public String replaceValuesInFile(String vmName, String lcmSpec) {
        try (InputStream inputStream = classLoader.getResourceAsStream(FILE_NAME)) {
            if (inputStream == null) {
                throw new IllegalArgumentException("File not found! " + FILE_NAME);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                // Lines are rejoined with the platform separator, so the output uses it whatever
                // line endings the resource has, and any trailing newline is dropped.
                final String fileString = reader.lines().collect(Collectors.joining(System.lineSeparator()));
                // LCM_SPEC is substituted first, so a VM_NAME token inside lcmSpec is also
                // replaced by vmName in the second pass.
                return StringUtils.replace(fileString, "LCM_SPEC", lcmSpec).replace("VM_NAME", vmName);
            }
        } catch (IOException e) {
            // Only read failures are wrapped here; the missing-resource IllegalArgumentException
            // is not an IOException and passes through unchanged.
            throw new IllegalStateException("Failed to read customization script " + FILE_NAME, e);
        }
    }
}
