/*
 * Declares the field annotation that Saripaar maps to MyEmailRule. Its three members carry the
 * rule's ordering, a message resource id and the fallback message text.
 */
package com.soltevik.util.ValidationRules;

import com.mobsandgeeks.saripaar.annotation.ValidateUsing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Saripaar rule: the field holds a valid e-mail address.
 */
@ValidateUsing(MyEmailRule.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MyEmail {
    int sequence() default -1;
    int messageResId() default -1;
    String message() default "Invalid email";
}
