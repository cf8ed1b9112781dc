/*
 * Backs the DomainOrEmpty annotation. Saripaar builds this rule from the annotation and calls
 * isValid with the field's text, so the check lives here and not in the forms.
 */
package com.soltevik.util.ValidationRules;

import com.mobsandgeeks.saripaar.AnnotationRule;

import commons.validator.routines.DomainValidator;
import commons.validator.routines.UrlValidator;

public class DomainOrEmptyRule extends AnnotationRule<DomainOrEmpty, String> {

    protected DomainOrEmptyRule(DomainOrEmpty domainOrEmpty) {
        super(domainOrEmpty);
    }

    @Override
    public boolean isValid(String text) {
        // Null, empty or blank text passes, so the field stays optional.
        if (text == null || text.trim().isEmpty()) {
            return true;
        }
        text = text.trim();
        // The trimmed text passes as a bare domain such as example.com, or as a full http or https
        // URL.
        return DomainValidator.getInstance().isValid(text)
                || new UrlValidator(new String[]{"http", "https"}).isValid(text);
    }
}
