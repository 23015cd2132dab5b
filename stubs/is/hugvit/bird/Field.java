// Stand-in for the host framework's form field declaration.
package is.hugvit.bird;

/**
 * Type codes: 0 text, 1 integer, 2 checkbox, 4 date, 5 multi-value list, 6 file upload.
 */
public class Field {

	public static final int TEXT = 0;
	public static final int INTEGER = 1;
	public static final int BOOLEAN = 2;
	public static final int DATE = 4;
	public static final int LIST = 5;
	public static final int FILE = 6;

	private final String name;
	private final int type;
	private final boolean required;

	public Field(String name) {
		this(name, TEXT, false);
	}

	public Field(String name, int type) {
		this(name, type, false);
	}

	public Field(String name, boolean required) {
		this(name, TEXT, required);
	}

	public Field(String name, int type, boolean required) {
		this.name = name;
		this.type = type;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}
}
