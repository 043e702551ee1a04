package net.sf.jtpl;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the jtpl template engine: a block is the text between "<!-- BEGIN: name -->" and
 * "<!-- END: name -->", and parsing it puts each assigned value in place of its {NAME}
 * (an unassigned variable gives nothing).
 */
public class Template {
	private static final Pattern VARIABLE = Pattern.compile("\\{([A-Z0-9_]+)\\}");
	private final String source;
	private final Map<String, String> values = new HashMap<String, String>();
	private final StringBuilder output = new StringBuilder();
	private boolean parsed = false;

	public Template(String source) {
		this.source = source;
	}

	public void assign(String name, String value) {
		values.put(name, value);
	}

	/**
	 * This looks the block name up literally and appends its text to one output; jtpl instead
	 * takes dotted paths such as main.row and nests parsed sub-blocks in their parent.
	 */
	public void parse(String block) {
		String begin = "<!-- BEGIN: " + block + " -->";
		int start = source.indexOf(begin);
		int end = source.indexOf("<!-- END: " + block + " -->");
		if (start < 0 || end < start) {
			throw new IllegalArgumentException("no block " + block);
		}
		Matcher m = VARIABLE.matcher(source.substring(start + begin.length(), end));
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = values.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(sb);
		output.append(sb);
		parsed = true;
	}

	/** The parsed text; IllegalStateException before a block is parsed. */
	public String out() {
		if (!parsed) {
			throw new IllegalStateException("no block parsed");
		}
		return output.toString();
	}
}
