/*
 * Tests PasswordPolicy and PinRules. PasswordPolicy runs its checks in a fixed order (length, then
 * username, then the common list) and reports only the first violation. PinRules returns a key
 * constant for the first rule a PIN breaks, or null when the PIN is acceptable.
 */
package dev.syvovio.security.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import org.junit.jupiter.api.Test;

class PolicyRulesTest {

  /**
   * A null violation means the password is allowed.
   */
  private static PolicyViolation check(PasswordPolicy policy, String name, String password) {
    return policy.validate(name, password.toCharArray()).violation();
  }

  @Test
  void passwordPolicyRefusesShortLongOwnNameAndCommonPasswordsInThatOrder() throws Exception {
    CommonPasswordList common;
    // The bundled list is loaded from the classpath, and the stream is closed once the list has
    // been read.
    try (InputStream in = getClass().getResourceAsStream("/common-passwords.txt")) {
      common = CommonPasswordList.load(in);
    }
    // Minimum 8 and maximum 64 characters, with both the username and common-list checks on.
    PasswordPolicy policy = new PasswordPolicy(8, 64, true, true, common);
    // "Ab3$xyz" has seven characters, one short of the minimum.
    assertEquals(PolicyViolation.TOO_SHORT, check(policy, "Steve", "Ab3$xyz"));
    assertEquals(PolicyViolation.TOO_LONG, check(policy, "Steve", "x".repeat(65)));
    // The password is compared with the name ignoring case.
    assertEquals(PolicyViolation.SAME_AS_USERNAME, check(policy, "SteveTheGreat", "sTEVEtheGREAT"));
    // The bundled list is useful at the default minimum length and is matched case-insensitively.
    assertEquals(PolicyViolation.TOO_COMMON, check(policy, "Steve", "Password123"));
    assertEquals(PolicyViolation.TOO_COMMON, check(policy, "Steve", "QWERTYUIOP"));
    // Length wins over the name rule.
    assertEquals(PolicyViolation.TOO_SHORT, check(policy, "Alex", "alex"));
    assertTrue(policy.validate("Steve", "correct horse battery".toCharArray()).isAllowed());
    assertEquals(8, policy.minLength());

    // Both checks off: only the length rules still apply.
    PasswordPolicy lenient = new PasswordPolicy(8, 64, false, false, common);
    assertNull(check(lenient, "SteveTheGreat", "stevethegreat"));
    assertNull(check(lenient, "Steve", "password123"));
  }

  @Test
  void pinsMustBeDigitsWithinBoundsAndNotASequence() {
    assertEquals(PinRules.KEY_LENGTH, PinRules.validate("482", 4, 8));
    assertEquals(PinRules.KEY_LENGTH, PinRules.validate("482915736", 4, 8));
    // A null PIN counts as a length failure.
    assertEquals(PinRules.KEY_LENGTH, PinRules.validate(null, 4, 8));
    assertEquals(PinRules.KEY_NOT_DIGITS, PinRules.validate("48a9", 4, 8));
    // Repeated digits and ascending or descending runs, at any allowed length including the
    // maximum of eight.
    for (String trivial : new String[] {"1111", "3456", "9876", "01234567"}) {
      assertEquals(PinRules.KEY_TOO_SIMPLE, PinRules.validate(trivial, 4, 8), trivial);
    }
    // A wrap from 9 to 0 breaks the sequence.
    assertNull(PinRules.validate("8901", 4, 8));
    assertNull(PinRules.validate("4829", 4, 8));
  }
}
