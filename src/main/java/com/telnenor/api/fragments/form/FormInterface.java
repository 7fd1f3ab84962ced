/*
 * Declares an empty interface in the form package; it has no members.
 */
package com.telnenor.api.fragments.form;

public interface FormInterface {

}
