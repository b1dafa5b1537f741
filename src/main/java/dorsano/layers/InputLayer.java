/*
 * Runs the record-entry panel of a table layer. It takes the table's input fields, records and
 * focus order, and acts on them as keys, clicks and drags arrive. Enter, the action button and
 * mouse clicks add or replace records. Tab and the arrow keys move focus or the active record. F5
 * and caption clicks change editMode, which takes and releases server edit locks around edit mode.
 * Ctrl+Space and clicks open date or time choosers or a support layer. While a chooser or support
 * layer is open, the screen is dimmed through the shadow and AppState.inputLocked is set. User
 * code hooks run before and after Enter, mode switches and support starts, and the pre hooks can
 * refuse the action.
 */
package dorsano.layers;

import dorsano.layers.docs.DocsLayer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.SpravRequests;
import dorsano.user.User;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Also serves as the focus and key listener for the table's fields, and as the Runnable that
 * incremental search threads execute.
 */
public class InputLayer extends Layer implements FocusListener, KeyListener, Runnable


{
	/**
	 * The table whose fields, records, active record and focus order every handler reads; it stays
	 * null only with the no-argument constructor.
	 */
	public SpravLayer spravLayer = null;

	/**
	 * Set by startSupportLayer to the field and text field that the opened support layer fills.
	 */
	public InputField supportedInputField = null;
	public InputTextField supportedTextField = null;
	/**
	 * The part after ":f:" in the supported field, or empty when that part is missing.
	 */
	public String supportingFieldName = "";
	
	/**
	 * Holds the most recent search thread; each keystroke in a find mode starts a new one, and the
	 * earlier ones are left to finish.
	 */
	Thread thread = null;


	/**
	 * switchInputMode steps this value 0, 1, 2, 3, 4 and back to 0, but it can skip 0 or fall back
	 * to 0 or 1 on the way.
	 */
	public int editMode = 0;//0 input record
	//1 browse record
	//2 find record containing
	//3 find record starting
	//4 edit record
    public String hintString = "Hint: Enter, Ctrl/Enter, Tab, Ctrl/Up, Ctrl/Down, F5(left click caption) - switch input/search mode, ESC(right click beyond) - escape";
    public String calendarAnswer = "";

    public InputLayer()
	{
	}

    /**
     * The panel sits 20 pixels right of and 100 pixels below the table and has the table's size.
     * createLayerWindows runs while the font still comes from the top container; the table's fonts
     * replace it afterwards.
     */
    public InputLayer(SpravLayer spravLayer)
    {
        root = spravLayer.root;
        setLayout(null);
        x = spravLayer.x+20;
        y = spravLayer.y+100;
        dx = spravLayer.dx;
        dy = spravLayer.dy;

        layerName = "Input Record";
        layerType = "Input Layer";
        setBounds(x,y,dx,dy);
        setLayout(null);
        mainPanel = spravLayer.mainPanel;

        font = MainPanel.getTopContainer().getFont();
        captionFont = MainPanel.getTopContainer().getFont();

        createLayerWindows();

        addMouseMotionListener(this);
        addMouseListener(this);

        this.spravLayer = spravLayer;

        font = spravLayer.font;
        captionFont = spravLayer.captionFont;
        LayerWindow inputWindow, spravWindow;
        // Both layers' first windows must already exist, so the colours can only be copied after
        // createLayerWindows. The background is the table's, made brighter.
        spravWindow = (LayerWindow) spravLayer.layerWindows.firstElement();
        inputWindow = (LayerWindow) layerWindows.firstElement();

        inputWindow.selectionColor = spravWindow.selectionColor;
        inputWindow.selectedTextColor = spravWindow.selectedTextColor;
        inputWindow.backColor = spravWindow.backColor.brighter();
        inputWindow.borderStyle = spravWindow.borderStyle;
        inputWindow.captionBackColor = spravWindow.captionBackColor;
        inputWindow.captionTextColor = spravWindow.captionTextColor;
        inputWindow.frameColor = spravWindow.frameColor;
        inputWindow.textColor = spravWindow.textColor;
    }
    
    @Override
    public void run() {
        try {
        // keyPressed arrives before the text field applies the keystroke, so this thread waits 50
        // ms and then reads the field. The search runs from record 0, on the trimmed, lower-cased
        // text of the focused field, and only when that text is not empty. It runs on the event
        // thread, so the searches of quick keystrokes follow one another.
        Thread.sleep(50);
        } catch (Exception exception) {};


		SwingUtilities.invokeLater(() -> {
		// The loop stops at the first field that has focus, so each thread runs at most one
		// search.
		for (int i=0; i<spravLayer.fields.size(); i++)
		{
			InputField inputField = (InputField) spravLayer.fields.elementAt(i);
			InputTextField textField = inputField.textField;
			if (textField.isFocusOwner())
			{
				String text1 = textField.getText().trim().toLowerCase();
                if (text1.length() > 0)
                    spravLayer.findString(text1, i, 0);
                break;
				}
			};
		});
        };


  /**
   * Handlers run in a fixed order on every key. Source types are matched by exact class name, so a
   * subclass of InputTextField or JButton gets none of the Enter, Tab or Space handling.
   */
  @Override
  public void keyPressed(KeyEvent keyEvent)
	{	
        // The table's input focus policy is put back on the top container at each key press,
        // before any focus change below.
        if (spravLayer != null && spravLayer.inputFocusPolicy != null)
        MainPanel.getTopContainer().setFocusTraversalPolicy(spravLayer.inputFocusPolicy);
		int i;
		InputField inputField;

		int keyCode = keyEvent.getKeyCode();
		int modifiers = keyEvent.getModifiers();
		Object object = keyEvent.getSource();


        // Ctrl+Space opens the chooser or support layer for the
        // field that has focus.
        if (keyCode==KeyEvent.VK_SPACE && modifiers==InputEvent.CTRL_MASK)
        startSupport(object);

        if (keyCode==KeyEvent.VK_ESCAPE)
        	escape();
		if (object.getClass().getName().equals("dorsano.layers.InputTextField"))
		{
        	if (keyCode==KeyEvent.VK_ENTER)
          		enter(modifiers);
     		if (keyCode == KeyEvent.VK_TAB)
           		moveFocus();
         };

		if (object.getClass().getName().equals("javax.swing.JButton"))
		{
			if (keyCode==KeyEvent.VK_ENTER)
          		buttonEnter(modifiers);
			if (keyCode==KeyEvent.VK_SPACE)
          		buttonEnter(modifiers);
		};

        // In both find modes every key except F3 starts a search thread, Enter and Tab included.
        // The up and down arrows then reach neither arrowUp nor arrowDown, so Ctrl+Up and
        // Ctrl+Down do not move the record while searching.
        if ((editMode==2 || editMode==3) && keyCode!=KeyEvent.VK_F3)
        	startIncrementalSearch(keyCode, modifiers);
         else
        {
        if (keyCode == KeyEvent.VK_UP)
           	arrowUp(keyEvent, modifiers);
        if (keyCode == KeyEvent.VK_DOWN)
           	arrowDown(keyEvent, modifiers);
        }


        if (keyCode==KeyEvent.VK_F5)
	      	switchInputMode();
              
		  // F3 searches on from the record after the active one. It is kept out of
		  // startIncrementalSearch above so that it does not restart the search from record 0.
		  if (keyCode==KeyEvent.VK_F3)
          {	for (i=0; i<spravLayer.fields.size(); i++)
			{	inputField = (InputField) spravLayer.fields.elementAt(i);
				InputTextField textField = inputField.textField;
				if (textField.isFocusOwner())
				{
					String text2 = textField.getText().trim().toLowerCase();
                    if (text2.length() > 0)
                        spravLayer.findString(text2, i, spravLayer.activeRecord+1);
					break;
					}
				};
            };
	}
	
	/**
	 * Does nothing when there are no fields or when no field has focus. In modes 1 to 3 an
	 * accepting pre hook adds and replaces nothing but still moves focus on.
	 */
	@Override
	public void enter(int modifiers)
	{
		InputField inputField;
		InputTextField textField;
		if (spravLayer.fields==null || spravLayer.fields.isEmpty())
        return;
		for (int i=0; i<spravLayer.fields.size(); i++)
        {	inputField = (InputField) spravLayer.fields.elementAt(i);
        	textField = inputField.textField;
			if (textField.isFocusOwner())
				{
				// When the pre hook accepts, the method returns after adding or replacing the
				// record and moving focus, so the post hook is not called. The post hook runs only
				// when the pre hook declines. addRecord moves the focus itself.
				if (User.getUserCode().preEnterPressedInputLayer(spravLayer, inputField, editMode))
				{
				if (editMode==0)
					spravLayer.addRecord(inputField, modifiers);
				if (editMode==4)
					spravLayer.replaceRecord(inputField, modifiers);
				if (editMode!=0) moveFocusFurther(inputField);
				return;
				}
				User.getUserCode().postEnterPressedInputLayer(spravLayer, inputField, editMode);
				}
			};
		};


	/**
	 * Moves from the focused entry of the focus order to the next one. If the next one is hidden,
	 * focus goes to the first entry, and it also wraps from the last entry to the first. Example:
	 * with order [f0, f1, button] and the button hidden in browse mode, Tab on f1 goes to f0.
	 */
	public void moveFocus()
	{	
    // Only fields is checked, so focusOrder must be non-empty whenever fields is set.
    if (spravLayer.fields==null)
    return;
    int i;
		for (i=0; i<spravLayer.focusOrder.size()-1; i++)
		{
		JComponent component = (JComponent) spravLayer.focusOrder.elementAt(i);
		if (component.isFocusOwner())
		{
			if (((JComponent) spravLayer.focusOrder.elementAt(i+1)).isVisible())
				((JComponent) spravLayer.focusOrder.elementAt(i+1)).requestFocusInWindow();
				else
			((JComponent) spravLayer.focusOrder.firstElement()).requestFocusInWindow();
			return;};

		};
		if (((JComponent) spravLayer.focusOrder.lastElement()).isFocusOwner())
		((JComponent) spravLayer.focusOrder.firstElement()).requestFocusInWindow();

	}

/**
 * Returns true at once when any field holds non-blank text, because the concatenation stops at the
 * first non-empty value. With all fields blank, or with no fields, the user is asked and only the
 * insert option returns true.
 */
public boolean emptyRecordCheck()
{
	String string = "";
	int i;
	for (i=0; i<spravLayer.fields.size(); i++)
	{	string+=((InputField) spravLayer.fields.elementAt(i)).textField.getText().trim();
		if (!string.isEmpty()) break;
		};

	if (string.isEmpty())
	{

	Object[] options = {"Yes, insert empty record","No, Cancel"};
	int n = JOptionPane.showOptionDialog(MainPanel.getTopContainer(),
	"The fields of the record are empty, insert it anyway?",
	"Record Input Warning", JOptionPane.YES_NO_OPTION,
	JOptionPane.QUESTION_MESSAGE,
	null, options, options[1]);
	// Only option 0, "Yes, insert empty record", inserts; "No, Cancel" and closing the dialog do not.
	if (n!=0) return false;
	};

	return true;
	}

	/**
	 * Ignored while the toolbox is open. The target field is the one whose text field or button is
	 * the second-to-last focus entry, the entry just before the action button. Example: with order
	 * [t0, t1, t2, button], t2 gives field 2. If nothing matches, inputField is left as the last
	 * field.
	 */
	public void buttonEnter(int modifiers)
	{
		if (AppState.toolBox!=null) return;

		Component component = (Component) spravLayer.focusOrder.elementAt(spravLayer.focusOrder.size()-2);
		InputField inputField = null;

		for (int i=0; i<spravLayer.fields.size(); i++)
             {
			 inputField = (InputField) spravLayer.fields.elementAt(i);
			 if (inputField.textField==component || inputField.button==component)
				break;
				};

	// Cancelling the empty-record dialog skips both hooks.
	if (!emptyRecordCheck())
	return;

	// Unlike enter, the post hook runs here after an accepting pre hook as well.
	if (User.getUserCode().preEnterPressedInputLayer(spravLayer, inputField, editMode))
	{
	if (editMode==0)
		spravLayer.addRecord(inputField, modifiers);
	if (editMode==4)
		spravLayer.replaceRecord(inputField, modifiers);
    }
	User.getUserCode().postEnterPressedInputLayer(spravLayer, inputField, editMode);
	}


	/**
	 * The pre hook can veto the switch, and a table without fields is left alone. A record locked
	 * by this session is unlocked when leaving edit mode. The mode is then advanced, the fields
	 * are filled for the new mode, and the edit lock is taken when entering mode 4.
	 */
	public void switchInputMode()
	{
        if (!User.getUserCode().preSwitchInputMode(spravLayer, editMode))
        return;

		if (spravLayer.fields==null || spravLayer.fields.size()==0) return;
    	LayerWindow layerWindow = (LayerWindow) layerWindows.firstElement();

	// Leaving edit mode releases the record's lock only when the lock holds this session's name. A
	// reply starting with "*" is shown, the caption says the record cannot be unlocked, and the
	// lock is kept.
	if (editMode==4)
	{
	if (spravLayer.records==null || spravLayer.records.size()==0)
	{editMode=0;
	} else
	{
	SpravRecord spravRecord;
	if (spravLayer.sorted)
	spravRecord = (SpravRecord) spravLayer.sortedRecords.elementAt(spravLayer.activeRecord);
	else
	spravRecord = (SpravRecord) spravLayer.records.elementAt(spravLayer.activeRecord);

	if (!spravRecord.editLock.isEmpty() && spravRecord.editLock.equals(AppState.sessionName))
	{
	String answerData[] = spravLayer.unlockRecord(spravRecord);
	if (answerData[0].startsWith("*"))
	{   Utils.showMessage("IL : "+answerData[0]);
	layerWindow.name = "Edit Record - Cannot unlock";
	editMode = 4;
	captionLength = 0;
	spravLayer.repaint();
	repaint();
	} else spravRecord.editLock = "";
	}
	}
	};
	// Without records only input mode applies. The fields are cleared, the action button is shown,
	// and the method returns before the repaint at its end.
	if (spravLayer.records==null || spravLayer.records.size()==0)
	{editMode=0;
	for (int i=0; i<spravLayer.fields.size(); i++)
	{	InputField inputField = (InputField) spravLayer.fields.elementAt(i);
		inputField.textField.setText("");};

		layerWindow.name = "Input Record";
		((JButton) spravLayer.focusOrder.lastElement()).setVisible(true);
		return;
	}

		// Example: from mode 4 the value becomes 5 and wraps to 0. The checks below then raise 0
		// to 1 when a splash is shown, when a docs layer's filter is incomplete, or when the table
		// has no parent layer, so that cycle goes from 4 to 1.
		editMode++;
		if (editMode>=5) editMode = 0;

		if (AppState.splashShown && editMode==0)
		editMode = 1;

		if (spravLayer.layerType.equals("Docs Layer") && !((DocsLayer) spravLayer).isFilterComplete()
			&& editMode==0)
				editMode = 1;

		if (spravLayer.parentLayer==null && editMode==0)
		editMode = 1;

		if (editMode==0)
		{for (int i=0; i<spravLayer.fields.size(); i++)
		{	InputField inputField = (InputField) spravLayer.fields.elementAt(i);
			inputField.textField.setText("");};
			layerWindow.name = "Input Record";
			((JButton) spravLayer.focusOrder.lastElement()).setVisible(true);
			}

		// Browse and edit show the active record. activeRecord indexes sortedRecords when the
		// table is sorted, so the record is taken from that list. content must have at least as
		// many entries as there are fields.
		if (editMode==1 || editMode==4)
		{if (spravLayer.sorted)
		{SpravRecord spravRecord = (SpravRecord) spravLayer.sortedRecords.elementAt(spravLayer.activeRecord);
		for (int i=0; i<spravLayer.fields.size(); i++)
		{	InputField inputField = (InputField) spravLayer.fields.elementAt(i);
			inputField.textField.setText((String) spravRecord.content[i]);};
		} else
		{
		SpravRecord spravRecord = (SpravRecord) spravLayer.records.elementAt(spravLayer.activeRecord);
		for (int i=0; i<spravLayer.fields.size(); i++)
		{	InputField inputField = (InputField) spravLayer.fields.elementAt(i);
			inputField.textField.setText((String) spravRecord.content[i]);};
		};
			layerWindow.name = "Browse Record";
			((JButton) spravLayer.focusOrder.lastElement()).setVisible(false);
			}

		// While a splash or support layer is shown, the mode cannot stay at 0 and the action
		// button stays hidden.
		if (AppState.splashShown)
		{if (editMode<=0)
			editMode = 1;
			((JButton) spravLayer.focusOrder.lastElement()).setVisible(false);
			}

		if (editMode==2)
		{	for (int i=0; i<spravLayer.fields.size(); i++)
		{	InputField inputField = (InputField) spravLayer.fields.elementAt(i);
					inputField.textField.setText("");};
			layerWindow.name = "Find Record Containing...";
			((JButton) spravLayer.focusOrder.lastElement()).setVisible(false);
		}

		if (editMode==3)
		{	for (int i=0; i<spravLayer.fields.size(); i++)
		{	InputField inputField = (InputField) spravLayer.fields.elementAt(i);
					inputField.textField.setText("");};
			layerWindow.name = "Find Record Starting...";
			((JButton) spravLayer.focusOrder.lastElement()).setVisible(false);
		}

		if (editMode==4)
		{
		layerWindow.name = "Edit Record";
		((JButton) spravLayer.focusOrder.lastElement()).setVisible(true);
        SpravRecord spravRecord;
		if (spravLayer.sorted)
		spravRecord = (SpravRecord) spravLayer.sortedRecords.elementAt(spravLayer.activeRecord);

		else
		spravRecord = (SpravRecord) spravLayer.records.elementAt(spravLayer.activeRecord);

		if (!spravRecord.editLock.isEmpty())
		{

		// When the record already has a lock, the server's lock owners are checked. Any answer
		// other than "0" falls back to input mode and reports answerData[5] as the lock holder;
		// "0" leaves a marker no one holds, which is dropped.
		String answerData[] = SpravRequests.getSpravInstance().getEditLockOwners(spravLayer.layerName, spravRecord.recordId);
		if (!answerData[0].equals("0"))
		{
		layerWindow.name = "Input Record";
		editMode = 0;
		Utils.showMessage("IL : Record Locked for Editing by "+answerData[5]);
		}
		else spravRecord.editLock = "";
		}
		// Entering edit mode takes the lock from lockRecord, and answerData[1] becomes the
		// record's lock. A "*" answer falls back to input mode.
		if (spravRecord.editLock.isEmpty())
		{
		String answerData[] = spravLayer.lockRecord(spravRecord);
		if (answerData[0].startsWith("*"))
		{   Utils.showMessage("IL : "+answerData[0]);
			layerWindow.name = "Input Record";
			editMode = 0;
		} else spravRecord.editLock = answerData[1];
		}


		// If the lock failed and editMode fell back to 0, a docs layer with an incomplete filter
		// goes to browse mode instead and refills the fields from the active record.
		if (spravLayer.layerType.equals("Docs Layer") && !((DocsLayer) spravLayer).isFilterComplete()
			&& editMode==0)
				{
				editMode = 1;
				layerWindow.name = "Browse Record";
				((JButton) spravLayer.focusOrder.lastElement()).setVisible(false);
				if (spravLayer.sorted)
				{SpravRecord spravRecord1 = (SpravRecord) spravLayer.sortedRecords.elementAt(spravLayer.activeRecord);
				for (int i=0; i<spravLayer.fields.size(); i++)
				{	InputField inputField = (InputField) spravLayer.fields.elementAt(i);
					inputField.textField.setText((String) spravRecord1.content[i]);};
				} else
				{
				SpravRecord spravRecord1 = (SpravRecord) spravLayer.records.elementAt(spravLayer.activeRecord);
				for (int i=0; i<spravLayer.fields.size(); i++)
				{	InputField inputField = (InputField) spravLayer.fields.elementAt(i);
					inputField.textField.setText((String) spravRecord1.content[i]);};
				};
				};


		// Reached when edit mode fell back to input mode: the fields are cleared and the action
		// button is shown again.
		if (editMode==0)
		{for (int i=0; i<spravLayer.fields.size(); i++)
		{	InputField inputField = (InputField) spravLayer.fields.elementAt(i);
			inputField.textField.setText("");
			((JButton) spravLayer.focusOrder.lastElement()).setVisible(true);};
			}
		};

			captionLength = 0;
			spravLayer.repaint();
			repaint();
	}

/**
 * Any modifier other than none, not only Ctrl, takes the mode-cycling path. A plain arrow moves
 * focus forward, and the exception from a source that is not a JComponent is swallowed.
 */
public void arrowDown(KeyEvent keyEvent, int modifiers)
{
	if (modifiers == 0)
	{
	try {
			((JComponent) keyEvent.getSource()).transferFocus();
		} catch (Exception exception)
		{
		};
         return;};

        // Ctrl+arrow first cycles the modes until browse mode is reached and then moves the active
        // record in the table. A plain arrow only moves keyboard focus. A switch that leaves the
        // mode as it was (no records, or the hook refuses) ends it without a move.
        while (editMode!=1)
        {
        int mode = editMode;
        switchInputMode();
        // Without this check the loop would never end when switchInputMode leaves the mode as it
        // was.
        if (editMode==mode) return;
        }
        spravLayer.arrowDown(modifiers);
	};

  /**
   * Does the same as arrowDown in the other direction: focus moves backward, or the table's active
   * record moves up.
   */
  public void arrowUp(KeyEvent keyEvent, int modifiers)
	{

	if (modifiers == 0)
	{
	try {
			((JComponent) keyEvent.getSource()).transferFocusBackward();
		} catch (Exception exception)
		{
		};
         return;
         };

        while (editMode!=1)
        {
        int mode = editMode;
        switchInputMode();
        if (editMode==mode) return;
        }

        spravLayer.arrowUp(modifiers);

		}

/**
 * Both arguments are ignored, because run reads the focused field itself after the delay.
 */
void startIncrementalSearch(int keyCode, int modifiers)
{	thread = new Thread(this);
    thread.start();
    }

  /**
   * With the toolbox open, dragging edits a field's layout. A left-button drag on a text field
   * moves it, and the grab point dragX stays valid because the field moves with the mouse. Any
   * other button resizes it, and dragX must then advance. Example: grabbed at x 10 and dragged to
   * 14, the field widens by 4 and dragX becomes 14; at 17 it widens by 3 more.
   */
  @Override
  public void mouseDragged(MouseEvent mouseEvent )
	{	if (AppState.toolBox!=null)
			{	int mouseX = mouseEvent.getX();
			int mouseY = mouseEvent.getY();
			Object object = mouseEvent.getSource();
			InputField inputField;
			InputTextField textField;
			JButton button;
			JLabel label;
			if (spravLayer.fields!=null)
			for (int i=0; i<spravLayer.fields.size(); i++)
			{
			inputField = (InputField) spravLayer.fields.elementAt(i);
			label = inputField.label;
			textField = inputField.textField;
			button = inputField.button;
           		if (textField==object)
				{
				// A left-button drag moves the field; any other
				// button widens or narrows it.
				if (mouseEvent.getModifiers()==InputEvent.BUTTON1_MASK)
				{
				textField.setLocation(textField.getX()+mouseX-dragX, textField.getY()+mouseY-dragY);
				}
                     else
					{
						textField.setSize(textField.getWidth()+mouseX-dragX, textField.getHeight());
						dragX = mouseX;
						}
           			mouseEvent.consume();
              			return;};
			// Dragging a label or button also moves the text field with it, and stores the label's
			// or button's new position in inputField.x and inputField.y. A text-field drag does
			// not update those.
			if (label==object)
			{	
			int newX, newY;
			label.setLocation(newX=label.getX()+mouseX-dragX, newY=label.getY()+mouseY-dragY);
			textField.setLocation(textField.getX()+mouseX-dragX, textField.getY()+mouseY-dragY);
			inputField.x = newX;
			inputField.y = newY;
          		return;};
			if (button==object)
			{	
			int newX, newY;
			button.setLocation(newX=button.getX()+mouseX-dragX, newY=button.getY()+mouseY-dragY);
			textField.setLocation(textField.getX()+mouseX-dragX, textField.getY()+mouseY-dragY);
			inputField.x = newX;
			inputField.y = newY;
          		return;}
			};
		}
	else
	{
        // Outside layout editing only drags on the panel itself reach the base handler, with
        // flagResize cleared so the drag does not resize the layer.
        if (mouseEvent.getSource()!=this)
		return;
		flagResize = false;
	}

		super.mouseDragged(mouseEvent);
		}




	  /**
	   * The target field is the one whose text field or button is the second-to-last focus entry.
	   * A click on that field's button works like buttonEnter with no modifiers. The hooks receive
	   * the field at index focusOrder.size()-2; for example, order [t0, t1, button] gives field 1.
	   */
	  @Override
	  public void mouseClicked(MouseEvent mouseEvent)
	{
		if (spravLayer.fields==null || spravLayer.fields.size()==0) return;
		Component component =
		(Component) spravLayer.focusOrder.elementAt(spravLayer.focusOrder.size()-2);
		InputField inputField = null;
		int i=0;
		while (i<spravLayer.fields.size())
		{
        inputField = (InputField) spravLayer.fields.elementAt(i);
		if (inputField.textField==component || inputField.button==component)
		{
        	break;};
		i++;
		inputField = null;
	};
		// startSupport acts only when the source is one of the table's text fields.
		startSupport(mouseEvent.getSource());

		Object object = mouseEvent.getSource();
		if (object==inputField.button)
		{
            // On the main layer stack, clicks on the button are ignored while the toolbox is open.
            if (AppState.toolBox!=null && spravLayer.root==MainPanel.layers) return;

			if (!emptyRecordCheck())
				return;

			if (User.getUserCode().preEnterPressedInputLayer(spravLayer, 
				(InputField) spravLayer.fields.elementAt(spravLayer.focusOrder.size()-2), editMode))
				{
				if (editMode==0) 
				spravLayer.addRecord(inputField, 0);
			if (editMode==4) 
				spravLayer.replaceRecord(inputField, 0);
				}
		 User.getUserCode().postEnterPressedInputLayer(spravLayer, 
		(InputField) spravLayer.fields.elementAt(spravLayer.focusOrder.size()-2), editMode);
		 return;
		}
	    // When this panel is the topmost layer, the clicked component is enabled and made
	    // focusable again. Sources that are not JComponents throw, and that is swallowed.
	    if (root.lastElement()==this)
	    {
	        try
		    {
	            ((JComponent) mouseEvent.getSource()).setEnabled(true);
		        ((JComponent) mouseEvent.getSource()).setFocusable(true);
		    }
			catch (Exception exception2) {};

	    }

	    if (mouseEvent.getSource()!=this)
		return;

        int button = mouseEvent.getButton();
		int mouseX = mouseEvent.getX();
		int mouseY = mouseEvent.getY();
		// A left click inside the caption area, x below captionLength and y below captionHeight,
		// switches the input mode.
		if (button==MouseEvent.BUTTON1 && mouseX<captionLength && mouseY<captionHeight)
			switchInputMode();
		}

	/**
	 * Support is offered only in input and edit modes, and only for a source that is one of the
	 * table's text fields. The pre hook can refuse it. "(Calendar)" and "(Clock)" permanently set
	 * the field type to Date or Time. Any other non-empty supportedField opens a support layer.
	 * The post hook runs once the chooser or support layer call has returned.
	 */
	public void startSupport( Object object)
	{if (editMode==1 || editMode==2 || editMode==3)
			return;

		InputField inputField = null;

		int i=0;
		while (i<spravLayer.fields.size())
		{
        inputField = (InputField) spravLayer.fields.elementAt(i);
		if (inputField.textField==object)
        		    	break;
		i++;
		inputField = null;	};

			if (inputField==null || 
				!User.getUserCode().preFocusGainedInputField(spravLayer, inputField))
				return;
                
			if (inputField.supportedField.equals("(Calendar)"))
		inputField.type = "Date";
	if (inputField.supportedField.equals("(Clock)"))
		inputField.type = "Time";

if (inputField.type.equals("Date"))
	startDateChooser(inputField.textField, inputField,
	this);

else if (inputField.type.equals("Time"))
	startTimeChooser(inputField.textField, inputField,
	this);
		else if (inputField.supportedField.length()>0)
		startSupportLayer(inputField, inputField.textField, this) ;

		User.getUserCode().postFocusGainedInputField(spravLayer, inputField);
        
	};


  /**
   * Intentionally empty; FocusListener requires the method.
   */
  @Override
  public void focusLost(FocusEvent focusEvent)
	{
		}

	/**
	 * Skipped while a chooser or support layer holds inputLocked, and in browse and find modes. It
	 * only runs the pre hook for the focused field of the topmost layer, and opens no chooser. A
	 * source that is not a JTextField throws ClassCastException, which is swallowed.
	 */
	@Override
	public void focusGained(FocusEvent focusEvent)
	{
	if (AppState.inputLocked) return;


        if (editMode==1 || editMode==2 || editMode==3) 
		return;

		try
		{JTextField field;
		field = (JTextField) focusEvent.getSource();
                    if (root.lastElement()==this )
		{
			InputField inputField = null;

                        for (int i=0; i<spravLayer.fields.size(); i++)
            	{
				inputField = (InputField) spravLayer.fields.elementAt(i);
				InputTextField textField = inputField.textField;
				if (textField==field)
					{
					
					User.getUserCode().preFocusGainedInputField(spravLayer, inputField);

					break;};

             };
		}
		}
		catch (Exception exception) {};
		}

/**
 * The shadow is stretched over the whole main panel and left transparent, which dims everything
 * behind the support layer.
 */
public void startSupportLayer(InputField field, InputTextField textField, InputLayer inputLayer) {
		
		inputLayer.shadow.flagDimmed = true;
		inputLayer.shadow.setBounds(0, 0,
			MainFrame.mainPanel.getWidth(),
			MainFrame.mainPanel.getHeight());
		inputLayer.shadow.setOpaque(false);
	

	supportedInputField = field;
	supportedTextField = textField;
	supportingFieldName = "";
	// supportedField has the form "<layer type>:l:<layer name>[:f:<field name>]"
	String supportingLayerType = supportedInputField.supportedField.substring(0,
		supportedInputField.supportedField.indexOf(":l:"));
	String supportingLayerName = "";
        
        // Example: "Table Layer:l:Clients:f:Name" gives the type "Table Layer", the layer name
        // "Clients" and the field name "Name". supportedField must contain ":l:", or the substring
        // calls throw.
        String rest = supportedInputField.supportedField.substring(supportedInputField.supportedField.indexOf(":l:")+3);


	if (rest.contains(":f:"))
	{
		supportingFieldName = rest.substring(rest.indexOf(":f:")+3);
		supportingLayerName = rest.substring(0, rest.indexOf(":f:"));

	}
	else
	{	supportingLayerName = rest;
		supportingFieldName = "";
	
		}
	
	// These flags block the date and time choosers and focusGained, and keep switchInputMode out
	// of input mode. Nothing in this method clears them.
	AppState.inputLocked = true;
	AppState.splashShown = true;
    
	// Each of the three layer types opens only when the pre hook allows it. paintImmediately draws
	// the wait cursor and the hasError mark now, because the new layer is built inside this call.
	if (supportingLayerType.equals("Menu Layer") && User.getUserCode().preStartSupportLayer(supportingLayerName))
	{
		supportedTextField.setCursor(new Cursor(Cursor.WAIT_CURSOR));
           	supportedTextField.hasError = true;
		supportedTextField.paintImmediately(0, 0,
            	supportedTextField.getWidth(), supportedTextField.getHeight());

		new MenuLayer(supportingLayerName);
		User.getUserCode().postStartSupportLayer(supportingLayerName);
		supportedTextField.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }
		
	if (supportingLayerType.equals("Table Layer") && User.getUserCode().preStartSupportLayer(supportingLayerName))
  {

		supportedTextField.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                supportedTextField.hasError = true;
		supportedTextField.paintImmediately(0, 0,
                	supportedTextField.getWidth(), supportedTextField.getHeight());

		new SpravLayer(supportingLayerName, false, null);
		User.getUserCode().postStartSupportLayer(supportingLayerName);
		supportedTextField.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

	}
   
	if (supportingLayerType.equals("Docs Layer") && User.getUserCode().preStartSupportLayer(supportingLayerName))
	{
		supportedTextField.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                supportedTextField.hasError = true;
		supportedTextField.paintImmediately(0, 0,
                	supportedTextField.getWidth(), supportedTextField.getHeight());

     

		new DocsLayer(supportingLayerName, false, null);
		User.getUserCode().postStartSupportLayer(supportingLayerName);
		supportedTextField.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
    
	// Once the support layer exists, the active layer gets the Vista window style if enabled and
	// keyboard focus is restored. The supported field keeps its hasError mark.
	if (AppState.vistaStyle)
		Utils.getActiveLayer().setWindowsStyle(0, 10);
	Utils.restoreKeyboardFocus();
        supportedTextField.hasError = true;
	User.repaintAll();
	}

/**
 * Returns at once if another chooser or support layer already holds inputLocked. The lock is held
 * only while the chooser is shown, and it and the hasError mark are cleared whether the user
 * confirms or cancels.
 */
public void startDateChooser(InputTextField textField, InputField inputField, InputLayer inputLayer)
{
	if (AppState.inputLocked)
		return;


        inputLayer.shadow.flagDimmed = true;
		inputLayer.shadow.setBounds(0, 0,
			MainFrame.mainPanel.getWidth(),
			MainFrame.mainPanel.getHeight());
		inputLayer.shadow.setOpaque(false);

		AppState.inputLocked = true;

		textField.hasError = true;

	// gc starts as the current date and time.
	GregorianCalendar gc = new GregorianCalendar();
	
	Container container = MainPanel.getTopContainer();

	// In applet run mode the dialog owner is the parent of the top container. Either way the owner
	// must be a Frame for the cast to work.
	if (AppState.runMode.equals("Applet"))
	{
	container = MainPanel.getTopContainer();
		container = container.getParent();
	}

	DateChooser dateChooser = new DateChooser((Frame) container, gc);
	if (dateChooser.showDateChooser()==DateChooser.OK_OPTION)
	{
	gc = dateChooser.getDate();
	String value = gc.get(gc.YEAR)+"";
	// Calendar months start at 0, so 1 is added. Month index 2 with day 5 appends "-03-05" to the
	// year, giving a yyyy-MM-dd string.
	int intValue = gc.get(gc.MONTH)+1;
	if (intValue<10) value= value+"-0"+intValue;
	else value= value+"-"+intValue;
	intValue = gc.get(gc.DAY_OF_MONTH);
	if (intValue<10) value= value+"-0"+intValue;
	else value= value+"-"+intValue;
	textField.setText(value);
	}


	textField.hasError = false;
	AppState.inputLocked = false;


    Layer activeLayer = User.getActiveLayer();
        // If the active layer's shadow is still transparent from the dimming, it is made opaque
        // again and placed 5 pixels per layerFloor below and to the right; layerFloor 2 gives an
        // offset of 10.
        if (!activeLayer.shadow.isOpaque())
        {
    	  activeLayer.shadow.setOpaque(true);
          activeLayer.shadow.setBounds(activeLayer.x+5*activeLayer.layerFloor, 
			activeLayer.y+5*activeLayer.layerFloor, activeLayer.dx, activeLayer.dy);
     	  };
        activeLayer.shadow.flagDimmed = false;
        activeLayer.shadow.updateBounds();

        
		// Only in input mode does choosing a value move focus on to the next entry.
		if (editMode==0)
		moveFocusFurther(inputField);
	};

/**
 * Works like startDateChooser, but the chooser's time string is stored as it is returned.
 */
public void startTimeChooser(InputTextField textField, InputField inputField, InputLayer inputLayer) {

	if (AppState.inputLocked)
		return;


        inputLayer.shadow.flagDimmed = true;
		inputLayer.shadow.setBounds(0, 0,
			MainFrame.mainPanel.getWidth(),
			MainFrame.mainPanel.getHeight());
		inputLayer.shadow.setOpaque(false);

		AppState.inputLocked = true;

		textField.hasError = true;

	Container container = MainPanel.getTopContainer();

	if (AppState.runMode.equals("Applet"))
	{
	container = MainPanel.getTopContainer();
		container = container.getParent();
	}

  TimeChooser timeChooser = new TimeChooser((Frame) container);
  if (timeChooser.showTimeChooser()==TimeChooser.OK_OPTION)
  textField.setText(timeChooser.getTime());
	textField.hasError = false;
	AppState.inputLocked = false;
    Layer activeLayer = User.getActiveLayer();
        if (!activeLayer.shadow.isOpaque())
        {
    	  activeLayer.shadow.setOpaque(true);
          activeLayer.shadow.setBounds(activeLayer.x+5*activeLayer.layerFloor,
			activeLayer.y+5*activeLayer.layerFloor, activeLayer.dx, activeLayer.dy);
     	  };
        activeLayer.shadow.flagDimmed = false;
        activeLayer.shadow.updateBounds();

       
	if (editMode==0)
		moveFocusFurther(inputField);

	}

/**
 * A text field follows the flag only when its top-left corner lies inside this panel's size.
 * Fields placed outside it are always disabled and unfocusable. The last focus entry, the action
 * button, also follows the flag.
 */
public void setUIFocusable(boolean focusable) {
    for (int i=0; i<spravLayer.fields.size(); i++)
    {
    InputField inputField = (InputField) spravLayer.fields.elementAt(i);
    if (inputField.textField.getX()<this.getWidth() && inputField.textField.getY()<this.getHeight())
    {
    inputField.textField.setFocusable(focusable);
    inputField.textField.setEnabled(focusable);
    } else {
    inputField.textField.setFocusable(false);
    inputField.textField.setEnabled(false);
	}
    };

    ((JButton) spravLayer.focusOrder.lastElement()).setFocusable(focusable);
    ((JButton) spravLayer.focusOrder.lastElement()).setEnabled(focusable);
    
}


/**
 * Works like moveFocus, but starts from the given field instead of the focus owner. If the field's
 * button is the last focus entry, focus returns to the first entry.
 */
public void moveFocusFurther(InputField field) {
int i;
		for (i=0; i<spravLayer.focusOrder.size()-1; i++)
		{
		JComponent component = (JComponent) spravLayer.focusOrder.elementAt(i);
		if (component==field.textField)
		{
			if (((JComponent) spravLayer.focusOrder.elementAt(i+1)).isVisible())
				((JComponent) spravLayer.focusOrder.elementAt(i+1)).requestFocusInWindow();
				else
			((JComponent) spravLayer.focusOrder.firstElement()).requestFocusInWindow();
			return;};

		}
		if (field.button==spravLayer.focusOrder.lastElement())
		((JComponent) spravLayer.focusOrder.elementAt(0)).requestFocusInWindow();

	};

/**
 * Leaving edit mode first releases this session's lock on the active record. If the unlock fails,
 * the panel stays in edit mode and does not close. After closing, the active layer is restyled;
 * when it is a filter layer, its docs layer is restyled instead.
 */
@Override
public void escape()
{   

	LayerWindow layerWindow = (LayerWindow) layerWindows.firstElement();

	if (editMode==4)
	{
	if (spravLayer.records==null || spravLayer.records.size()==0)
	{editMode=0;
	} else
	{
	SpravRecord spravRecord;
	if (spravLayer.sorted)
	spravRecord = (SpravRecord) spravLayer.sortedRecords.elementAt(spravLayer.activeRecord);
	else
	spravRecord = (SpravRecord) spravLayer.records.elementAt(spravLayer.activeRecord);

	if (!spravRecord.editLock.isEmpty() && spravRecord.editLock.equals(AppState.sessionName))
	{
	String answerData[] = spravLayer.unlockRecord(spravRecord);
	if (answerData[0].startsWith("*"))
	{   Utils.showMessage("IL : "+answerData[0]);
		layerWindow.name = "Edit Record - Cannot unlock";
		editMode = 4;
		captionLength = 0;
		spravLayer.repaint();
		repaint();
	return;
	} else spravRecord.editLock = "";
	}
	}
	};

	super.escape();
	Layer activeLayer = Utils.getActiveLayer();
	if (activeLayer.layerType.equals("Filter Layer"))
	{
	((FilterLayer) activeLayer).docsLayer.setWindowsStyle(0, 0);
	} else activeLayer.setWindowsStyle(0, 0);
	};

/**
 * Restyles each field's label, button and text field. Vista style uses the status bar font in
 * black. Otherwise the panel's font and its first window's text colour are used. The table's
 * control bar is hidden afterwards.
 */
public void checkTheStyle()
{
for (int k=0; k< spravLayer.fields.size(); k++)
{
	InputField field = (InputField) spravLayer.fields.elementAt(k); 
	if (AppState.vistaStyle)
	{Font font = mainPanel.statusBar.getFont();

	field.label.setFont(font);
	field.label.setForeground(Color.black);

	field.button.setFont(font);
	field.button.setForeground(Color.black);

	field.textField.setFont(font);
	// Vista style uses the status bar font and a fixed field height of 21. Otherwise the height is
	// 1.4 times the label height, so a 15-pixel label gives 21.
	field.textField.setSize(field.textField.getWidth(), 21);
        } else
	{
	field.label.setFont(font);
	field.label.setForeground(((LayerWindow) layerWindows.firstElement()).textColor);

	field.button.setFont(font);
	field.button.setForeground(((LayerWindow) layerWindows.firstElement()).textColor);

	field.textField.setFont(font);
	field.textField.setSize(field.textField.getWidth(), (int) (field.label.getHeight()*1.4));
    }
};
spravLayer.controlBar.setVisible(false);
}

};
