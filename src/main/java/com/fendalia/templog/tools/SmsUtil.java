package com.fendalia.templog.tools;

import java.nio.charset.StandardCharsets;

public class SmsUtil {

    // Function to check if a message contains only GSM-7 compatible characters (approximated as plain ASCII)
    private static boolean isGsm7(String message) {
        // Characters outside US-ASCII are replaced during encoding,
        // so the round trip only matches for pure ASCII text
        byte[] bytes = message.getBytes(StandardCharsets.US_ASCII);
        String encoded = new String(bytes, StandardCharsets.US_ASCII);
        return message.equals(encoded); // If it matches after conversion, it's treated as GSM-7
    }

    // Function to adjust the message length for SMS based on whether it contains Unicode characters
    public static String adjustForSms(String message) {
        boolean isGsm7 = isGsm7(message);

        int maxLength = isGsm7 ? 160 : 70;  // GSM-7: 160 chars, Unicode: 70 chars

        if (message.length() > maxLength) {
            // Adjust the message length if it exceeds the allowed length, keeping surrogate pairs whole
            return message.substring(0, Character.isHighSurrogate(message.charAt(maxLength - 1)) ? maxLength - 1 : maxLength);
        }
        return message;  // If it's within the limit, return the original message
    }

    public static void main(String[] args) {
        // Example usage
        String testMessage = "This is a test message to check if it's adequate for SMS. Let's see how this works!";

        // Test the adjustForSms function
        String result = adjustForSms(testMessage);
        System.out.println("Adjusted SMS: " + result);
        System.out.println("Length: " + result.length());

        // Test with a Unicode message (with an emoji)
        String unicodeMessage = "This message contains emojis 😊🚀 or special characters: €";
        String unicodeResult = adjustForSms(unicodeMessage);
        System.out.println("Adjusted Unicode SMS: " + unicodeResult);
        System.out.println("Length: " + unicodeResult.length());
    }
}
