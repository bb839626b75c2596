/*
 * Holds the settings of one event option in a small window that hides instead of closing, so the
 * entered values stay in place between openings. getOptionString turns those fields into Lua lines
 * that create the option, set where it leads next, and optionally add empty selected_action and
 * is_selectable functions.
 */
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class OptionScreen extends JFrame {

	private static final long serialVersionUID = -1144819913623216654L;

	private JTextArea optionText;
	private JCheckBox isVisibleWhenNotSelectable;
	private JCheckBox createSelectedActionSkeleton;
	private JCheckBox createIsSelectableSkeleton;
	private JTextField nextEventField;

	public OptionScreen() {
		// Hiding keeps the entered text, so the row's button can reopen the same window with its
		// values intact.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setResizable(false);
		setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		JPanel label = new JPanel();
		label.add(new JLabel("Option Text"));
		add(label);
		optionText = new JTextArea(5, 25);
		add(optionText);

		JPanel nextEventPanel = new JPanel();
		nextEventPanel.setLayout(new BoxLayout(nextEventPanel, BoxLayout.Y_AXIS));
		JLabel nextEventLabel = new JLabel("Next event, event group, or Screen initialization. (Must enter something here)");
		nextEventField = new JTextField(25);
		nextEventPanel.add(nextEventLabel);
		nextEventPanel.add(nextEventField);
		add(nextEventPanel);

		JPanel checkBoxHolder = new JPanel();
		isVisibleWhenNotSelectable = new JCheckBox("Visible if not selected");
		createSelectedActionSkeleton = new JCheckBox("Create selected_action skeleton");
		createIsSelectableSkeleton = new JCheckBox("Create is_selectable skeleton");
		checkBoxHolder.add(isVisibleWhenNotSelectable);
		checkBoxHolder.add(createIsSelectableSkeleton);
		checkBoxHolder.add(createSelectedActionSkeleton);
		add(checkBoxHolder);
		pack();
	}

	/**
	 * Returns the Lua lines that declare and configure one option under the given local name. The
	 * option text is inserted into quotes, escaped by EventCreator.escapeLua.
	 */
	public String getOptionString(String name) {
		StringBuilder sb = new StringBuilder();
		// The checkbox state becomes the Lua literal true or false as the second argument to
		// Option.new.
		sb.append(String.format("local %s = Option.new(\"%s\", %s)%n", name, EventCreator.escapeLua(optionText.getText()),
				String.valueOf(isVisibleWhenNotSelectable.isSelected())));
		String eventOrString = nextEventField.getText();
		// The next-event text is emitted as raw Lua when it is exactly nil or contains ".new",
		// such as a constructor call; anything else is escaped and quoted, so Old_Man becomes
		// "Old_Man" while Screen.new() stays a call.
		if (!eventOrString.equals("nil") && !eventOrString.contains(".new")) {
			eventOrString = "\"" + EventCreator.escapeLua(eventOrString) + "\"";
		}
		sb.append(String.format("%s.get_next_event_name = function() return %s end %n", name, eventOrString));
		if (createSelectedActionSkeleton.isSelected()) {
			// Each selected stub is emitted with an empty body for the user to fill in.
			sb.append(String.format("%s.selected_action = function(self, game_data) %n%n end%n", name));
		}
		if (createIsSelectableSkeleton.isSelected()) {
			sb.append(String.format("%s.is_selectable = function(self, game_data) %n%n end%n", name));
		}
		return sb.toString();
	}
}
