package app.validate;

/** Checks text typed into an input dialog. */
public interface TextValidator {
    boolean isValid(String input);
}
