/*
 * Checks the app's two Saripaar rules against the very annotations on their screens' fields, and
 * that getChatId gives one id for a pair of users whichever of them asks. rule() builds a rule by
 * calling its constructor with the field's annotation, so that annotation's settings take part in
 * each check.
 */
package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mobsandgeeks.saripaar.AnnotationRule;
import com.soltevik.fragmentsStartActivity.SignInFragment;
import com.soltevik.fragmentsStartActivity.VendorApplicationFragment;
import com.soltevik.util.User;
import com.soltevik.util.ValidationRules.DomainOrEmpty;
import com.soltevik.util.ValidationRules.DomainOrEmptyRule;
import com.soltevik.util.ValidationRules.MyEmail;
import com.soltevik.util.ValidationRules.MyEmailRule;

import org.junit.Test;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;

public class RulesStartTest extends AppTestBase {

    @Test
    public void myEmailTakesOnlyWholeAddresses() throws Exception {
        AnnotationRule<?, String> rule = rule(MyEmailRule.class, MyEmail.class, SignInFragment.class, "email");
        assertTrue(rule.isValid("ana.lee@example.com"));
        // Spaces around an address pass but not inside it; a domain needs a dot, and an empty
        // string fails.
        assertTrue(rule.isValid(" ana@mail.example.co.uk "));
        assertFalse(rule.isValid("ana@example"));
        assertFalse(rule.isValid("ana.example.com"));
        assertFalse(rule.isValid("ana lee@example.com"));
        assertFalse(rule.isValid(""));
    }

    @Test
    public void domainOrEmptyTakesADomainAWebAddressOrNothing() throws Exception {
        AnnotationRule<?, String> rule = rule(DomainOrEmptyRule.class, DomainOrEmpty.class, VendorApplicationFragment.class, "companyURL");
        // Empty and blank input pass, a bare word fails, and https passes while ftp fails.
        assertTrue(rule.isValid(""));
        assertTrue(rule.isValid("  "));
        assertTrue(rule.isValid("example.com"));
        assertTrue(rule.isValid("https://www.example.com/menu"));
        assertFalse(rule.isValid("example"));
        assertFalse(rule.isValid("not a domain"));
        assertFalse(rule.isValid("ftp://example.com"));
    }

    @Test
    public void bothUsersOfAPairGetTheSameChatId() {
        User ana = user("uidAna");
        User bob = user("uidBob");
        BaseFragment fragment = new BaseFragment();
        // currentUser is set directly, first to bob and then to ana.
        fragment.currentUser = bob;
        String fromBob = fragment.getChatId(ana);
        fragment.currentUser = ana;
        assertEquals(fromBob, fragment.getChatId(bob));
        // uidAna sorts before uidBob, so both sides get uidAna_uidBob.
        assertEquals("uidAna_uidBob", fromBob);
    }

    private static User user(String uid) {
        User user = new User();
        user.setUid(uid);
        return user;
    }

    /** The rule the screen's field annotation stands for, as Saripaar makes it. */
    @SuppressWarnings("unchecked")
    private static <A extends Annotation> AnnotationRule<?, String> rule(Class<?> ruleClass, Class<A> annotation, Class<?> screen, String field) throws Exception {
        Constructor<?> constructor = ruleClass.getDeclaredConstructor(annotation);
        // setAccessible lets a non-public constructor be called.
        constructor.setAccessible(true);
        // getAnnotation returns null when the field lacks the annotation, and the rule is then
        // built with null.
        return (AnnotationRule<?, String>) constructor.newInstance(screen.getDeclaredField(field).getAnnotation(annotation));
    }
}
