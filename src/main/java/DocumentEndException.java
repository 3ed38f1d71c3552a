/**
 * Checked exception that adds no fields, constructors or methods to Exception.
 */
public final class DocumentEndException extends Exception
{
}
