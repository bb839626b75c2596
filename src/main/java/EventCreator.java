/*
 * Builds a Swing window where the user enters an event name, the event text and a list of options,
 * then writes generated Lua source for that event to a chosen file. Each option row pairs a
 * numbered button with its own OptionScreen window that holds that option's settings. structList
 * keeps the rows in display order, and adding or removing a row renumbers every row through
 * calculateNames and repacks the frame. Saving calls getEventString, which walks structList in
 * that same order, so option_i in the output matches the button labelled "Option i".
 */
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * GUI that generates the boilerplate Lua code for new events in the game.
 */
public class EventCreator extends JFrame {

	private static final long serialVersionUID = -3453226639801202071L;
	private JPanel optionsPanel;
	private JTextField eventName;
	private JTextArea eventText;
	private JCheckBox canBeChosenSkeleton;
	/**
	 * Rows in on-screen order; index i gives both the "Option i" label and the option_i Lua local,
	 * so this list must stay in step with optionsPanel.
	 */
	private List<OptionRowStruct> structList;
	private File selectedFileLocation = null;

	/**
	 * Falls back to the user's home directory while no save has happened; after a save it returns
	 * the folder of the last saved file.
	 */
	private File getLastSelectedFileLocation() {
		if (selectedFileLocation == null) {
			selectedFileLocation = new File(System.getProperty("user.home"));
		}

		return selectedFileLocation;
	}

	/**
	 * One row of the options list: a button that opens this option's settings window and an "X"
	 * button that removes the row. The OptionScreen is created together with the row.
	 */
	class OptionRowStruct extends JPanel {

		JButton optionButton;
		JButton xButton;
		OptionScreen optionScreen = new OptionScreen();

		public OptionRowStruct() {
			optionButton = new JButton();
			add(optionButton);
			xButton = new JButton("X");
			add(xButton);
		}
	}

	public EventCreator() {
		setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		structList = new LinkedList<>();
		JPanel upperPane = getVerticleJPanel();
		JLabel label = new JLabel("Event Name:");
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		upperPane.add(label);
		eventName = new JTextField(25);
		eventName.setHorizontalAlignment(SwingConstants.CENTER);
		upperPane.add(eventName);
		add(upperPane);
		JLabel areaLabel = new JLabel("Event Text");
		areaLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		eventText = new JTextArea();
		eventText.setRows(5);
		eventText.setLineWrap(true);
		add(areaLabel);
		JScrollPane scrollPane = new JScrollPane(eventText);
		add(scrollPane);

		JPanel checkBoxPanel = new JPanel();
		canBeChosenSkeleton = new JCheckBox("Create can_be_chosen skeleton");
		checkBoxPanel.add(canBeChosenSkeleton);
		add(checkBoxPanel);

		JLabel optionsLabel = new JLabel("Options:");
		optionsLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		JButton addOption = new JButton("Add Option");
		JPanel optionPanelUI = new JPanel();
		optionPanelUI.add(addOption);
		optionPanelUI.add(optionsLabel);
		add(optionPanelUI);
		optionsPanel = getVerticleJPanel();
		add(optionsPanel);
		// Keeps a reference to the frame, because inside the anonymous listener "this" means the
		// listener.
		JFrame theFrame = this;

		addOption.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				OptionRowStruct newPane = new OptionRowStruct();
				newPane.optionScreen.setLocationRelativeTo(theFrame);
				newPane.setLayout(new FlowLayout());
				newPane.optionButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						newPane.optionScreen.setVisible(true);
					}
				});
				newPane.xButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// Removal updates both the panel and structList and then renumbers, so the
						// remaining rows close up: deleting Option 1 of three turns the old Option
						// 2 into Option 1.
						optionsPanel.remove(newPane);
						// The settings window only hides when closed, so it is disposed here along
						// with its row.
						newPane.optionScreen.dispose();
						structList.remove(newPane);
						calculateNames();
						pack();
					}
				});
				optionsPanel.add(newPane);
				structList.add(newPane);
				// Renumbering after the add gives the new row the last number, for example "Option
				// 2" when two rows already exist.
				calculateNames();
				pack();
			}
		});
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		JMenuItem saveMI = new JMenuItem("Save");
		saveMI.addActionListener((l) -> {
			// Opens at the folder of the previous save, or at the home directory the first time.
			JFileChooser chooser = new JFileChooser(getLastSelectedFileLocation());
			if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
				File saveLocation = chooser.getSelectedFile();
				// Remembers the folder for the next dialog; a failed save leaves no file and says so.
				selectedFileLocation = saveLocation.getParentFile();
				try (PrintStream printer = new PrintStream(saveLocation)) {
					printer.print(getEventString());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(this, e.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		fileMenu.add(saveMI);
		menuBar.add(fileMenu);
		setJMenuBar(menuBar);
		// The frame is packed before centering so that its size is known when it is placed.
		pack();
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);
	}

	/**
	 * Sets each row's button text and window title from its zero-based position, so three rows
	 * become "Option 0", "Option 1" and "Option 2".
	 */
	private void calculateNames() {
		for (int i = 0; i < structList.size(); i++) {
			String name = "Option " + i;
			structList.get(i).optionButton.setText(name);
			structList.get(i).optionScreen.setTitle(name);
		}
	}

	private JPanel getVerticleJPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		return panel;
	}

	public static void main(String[] args) {
		new EventCreator();
	}

	/**
	 * Builds the Lua source for the event. Spaces in the name become underscores for the table
	 * name, so "Old Man" gives table Old_Man. The text goes between quotes, escaped by escapeLua.
	 */
	public String getEventString() {
		StringBuilder sb = new StringBuilder();
		// Only spaces are replaced; every other character in the name passes unchanged into the
		// Lua table name.
		String tableName = eventName.getText().replace(' ', '_');
		sb.append(String.format("%s = {}%nsetmetatable(%s, {__index = Event})%n", tableName, tableName));
		if (canBeChosenSkeleton.isSelected()) {
			// The can_be_chosen function is emitted with an empty body for the user to fill in.
			sb.append(String.format("function %s.can_be_chosen(self, game_data) %n%nend%n%n", tableName));
		}
		sb.append(String.format("function %s.get_text(self, game_data)%n\treturn \"%s\"%nend%n%n", tableName,
				escapeLua(eventText.getText())));
		sb.append(String.format("function %s.new()%n", tableName));
		sb.append(String.format("\tlocal self = Event.new(%s)%n", tableName));
		sb.append(String.format("\tsetmetatable(self, {__index = %s})%n%n", tableName));
		// Options are numbered from 0 in structList order, matching calculateNames, and each is
		// declared as a local and then registered with self:add_option.
		for (int i = 0; i < structList.size(); i++) {
			String optionName = "option_" + i;
			sb.append('\t');
			sb.append(structList.get(i).optionScreen.getOptionString(optionName));
			// The option block already ends with a line break, so this leaves a blank line after
			// each block.
			sb.append('\n');
			sb.append(String.format("\tself:add_option(%s)%n", optionName));
		}
		sb.append("\treturn self");
		sb.append("\n");
		sb.append("end");
		sb.append("\n");
		// The generated chunk ends by returning a new instance built by the event's new function.
		sb.append(String.format("return %s.new()", tableName));
		return sb.toString();
	}

	/** Escapes backslashes, double quotes and line breaks so the text stays one Lua string. */
	static String escapeLua(String text) {
		// Backslashes are escaped first; if they came later, the backslashes added for quotes and
		// line breaks would be doubled again. For example, a"b becomes a\"b.
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
	}

}
