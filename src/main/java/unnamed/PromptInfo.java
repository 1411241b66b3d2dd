package unnamed;

/**
 * What a send prompt asks for: its billing id and its text.
 */
public final class PromptInfo {
	/**
	 * id goes to the billing panel's startBilling; text is drawn above the panel.
	 */
	public int id;
	public String text;
}
