/*
 * Holds four attribute resource identifiers, consecutive integers, in reassignable static fields.
 */
package app.resources2;

public abstract class AttrResourceIds {

	public static int attrIdA = 2130968613;

	public static int attrIdB = 2130968614;

	public static int attrIdC = 2130968615;

	public static int attrIdD = 2130968616;	
	
}
