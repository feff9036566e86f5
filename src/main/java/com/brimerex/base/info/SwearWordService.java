/*
 * Loads the word list once at init from the classpath resource next to the class, read as UTF-8,
 * trimmed, with blank lines dropped; check then fails with code 3001 on any text that contains one
 * of the words.
 */
package com.brimerex.base.info;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.redkale.service.Service;
import org.redkale.service.RetResult;
import org.redkale.util.AnyValue;

/**
 * Swear word check against the word list swearwords.txt beside this class, one word a line
 */
public class SwearWordService implements Service {

    protected List<String> words;

    @Override
    public void init(AnyValue config) {
        // If the resource is absent, getResourceAsStream gives null and the reader throws
        // NullPointerException, not IOException.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(SwearWordService.class.getResourceAsStream("swearwords.txt"), StandardCharsets.UTF_8))) {
            words = reader.lines().map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public RetResult check(String content) {
        for (String word : words) {
            // Matching is case-sensitive substring search in list order, so the first listed word
            // found is the one reported.
            if (content.contains(word)) return RetResult.fail(3001, "swear word: " + word);
        }
        return RetResult.success();
    }
}
