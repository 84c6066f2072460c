/*
 * Builds and checks the app's browser sign-in, which uses a PKCE-style proof. random() makes both
 * a verifier and a state, and challenge() hashes the verifier into the URL built by startUrl.
 * ticket() accepts the redirect back to the app's own scheme only when its state matches the one
 * sent, and body() then pairs that ticket with the original verifier. The caller must therefore
 * keep both random values from start to callback.
 */
package com.pelsavex.mobile;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class BrowserLogin {
  private BrowserLogin() {
  }

  static boolean trusted(String value) {
    try {
      URI uri = URI.create(value);
      return "https".equals(uri.getScheme())
          && uri.getRawUserInfo() == null
          && ("service.example".equals(uri.getHost()) || "www.service.example".equals(uri.getHost()))
          && (uri.getPort() == -1 || uri.getPort() == 443);
    } catch (RuntimeException ignored) {
      // URI.create throws on malformed input and on null, so both count as untrusted.
      return false;
    }
  }

  static boolean start(String value) {
    try {
      // The path must be /auth/social/<one of three providers>/start, with an optional trailing
      // slash; any query is not checked here.
      return trusted(value) && URI.create(value).getRawPath().matches("^/auth/social/(google|naver|kakao)/start/?$");
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  static String random() {
    // 32 bytes encode to 43 unpadded base64url characters, which is exactly the length ticket()
    // requires of the returned state.
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  static String challenge(String verifier) {
    try {
      // A SHA-256 digest is also 32 bytes, so the challenge is 43 characters too.
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      return Base64.getUrlEncoder()
          .withoutPadding()
          .encodeToString(digest.digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is treated as an unreachable state, not
      // an input error.
      throw new IllegalStateException(e);
    }
  }

  static String startUrl(String startPath, String verifier, String state) {
    if (!start(startPath)) {
      throw new IllegalArgumentException("Invalid login start");
    }
    URI uri = URI.create(startPath);
    // Only host and raw path are kept, so any query, fragment or explicit :443 in startPath is
    // dropped.
    return "https://" + uri.getHost() + uri.getRawPath() + "?app_challenge=" + challenge(verifier) + "&app_state=" + state;
  }

  static boolean callback(String value) {
    try {
      URI uri = URI.create(value);
      return "com.pelsavex.mobile.login".equals(uri.getScheme())
          && "auth".equals(uri.getHost())
          && "/complete".equals(uri.getRawPath())
          && uri.getRawUserInfo() == null
          && uri.getPort() == -1
          && uri.getRawFragment() == null;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  static String ticket(String value, String expectedState) {
    if (!callback(value) || expectedState == null) {
      return null;
    }
    try {
      String raw = URI.create(value).getRawQuery();
      if (raw == null) {
        return null;
      }
      Map<String, String> values = new HashMap<>();
      // The -1 limit keeps empty items, so "ticket=a&" yields a one-part item and is rejected;
      // "a=b=c" splits into three parts and is rejected too.
      for (String item : raw.split("&", -1)) {
        String[] parts = item.split("=", -1);
        if (parts.length != 2) {
          return null;
        }
        String key = URLDecoder.decode(parts[0], "UTF-8");
        String parsed = URLDecoder.decode(parts[1], "UTF-8");
        // A key that repeats, even with the same value, rejects the whole callback.
        if (values.put(key, parsed) != null) {
          return null;
        }
      }
      String ticket = values.get("ticket");
      String state = values.get("state");
      // The query must hold exactly ticket and state, each 43 base64url characters.
      if (values.size() != 2
          || ticket == null
          || state == null
          || !ticket.matches("[A-Za-z0-9_-]{43}")
          || !state.matches("[A-Za-z0-9_-]{43}")) {
        return null;
      }
      byte[] given = state.getBytes(StandardCharsets.US_ASCII);
      byte[] expected = expectedState.getBytes(StandardCharsets.US_ASCII);
      // isEqual does not stop at the first differing byte, and arrays of different lengths never
      // match.
      return MessageDigest.isEqual(given, expected) ? ticket : null;
    } catch (UnsupportedEncodingException | RuntimeException ignored) {
      return null;
    }
  }

  static byte[] body(String ticket, String verifier) {
    return ("ticket=" + ticket + "&verifier=" + verifier).getBytes(StandardCharsets.US_ASCII);
  }
}
