/*
 * Mutable boolean holder whose public value field callers can change.
 */
package dimes.measurements;

public class MyBoolean
{
	public boolean value;
	public MyBoolean(boolean aValue)
	{ value = aValue; }
}
