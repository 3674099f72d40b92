package seldabex.servletexec;

/** A bean for test pages: a String, an int and a char property (and the read-only "class"). */
public class PageBean
{
	private String name = "nobody";
	private int count;
	/**
	 * Stays '-' unless a request sets grade, as a fresh session bean shows.
	 */
	private char grade = '-';

	public String getName() { return name; }
	public void setName(String n) { name = n; }
	public int getCount() { return count; }
	public void setCount(int c) { count = c; }
	public char getGrade() { return grade; }
	public void setGrade(char g) { grade = g; }
}
