/*
 * Checks MyEmail fields: text must be non-null and, trimmed, accepted by Commons Validator, where
 * getInstance(false) refuses local-only domains.
 */
package com.soltevik.util.ValidationRules;

import com.mobsandgeeks.saripaar.AnnotationRule;

import commons.validator.routines.EmailValidator;

public class MyEmailRule extends AnnotationRule<MyEmail, String> {

    protected MyEmailRule(MyEmail myEmail) {
        super(myEmail);
    }

    @Override
    public boolean isValid(String email) {
        return email != null && EmailValidator.getInstance(false).isValid(email.trim());
    }
}
