/*
 * Shows a modal month grid for picking a date, working on a clone of the calendar it is given. The
 * constructor lays out the arrow buttons, month label, weekday headers, 42 day buttons and the
 * confirm and cancel buttons, then showMonth relabels and hides day buttons for the current month.
 * Every button reports to the single actionPerformed, which pages the month, sets the day or
 * disposes the dialog. showDateChooser blocks on the modal dialog and turns the ready flag into
 * OK_OPTION or CANCEL_OPTION.
 */
package dorsano.layers;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Modal dialog for choosing a date from a month grid, the sibling of TimeChooser. The arrow
 * buttons page through the months, a day button picks that day, and the green button shows the
 * chosen date and confirms it.
 */
public class DateChooser extends JDialog implements ActionListener
{
    /**
     * Results of showDateChooser; OK only when the green date button closed the dialog.
     */
    public static final int OK_OPTION = 1;
    public static final int CANCEL_OPTION = 2;

    private JButton prevButton;
    private JButton nextButton;
    private JLabel monthLabel;
    private JButton dateButton;
    private JButton cancelButton;

    /**
     * 42 slots cover six weeks, enough for a 31-day month starting in the last column: offset 6
     * plus 31 days reaches slot 36.
     */
    NamedButton dayButtons[] = null;
    GregorianCalendar calendar = null;
    boolean ready = false;
    Font font = null;

    public DateChooser(Frame frame, GregorianCalendar initial)
    {
        super(frame, true);
        dayButtons = new NamedButton[42];
        // Cloned so paging and day clicks never touch the caller's calendar.
        calendar = (GregorianCalendar) initial.clone();
        font = new Font("Dialog", Font.PLAIN, 11);

        initComponents();

        // Weekday headers start at the locale's first day of the week, like the grid below.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++)
        {
            // getShortWeekdays is indexed 1 (Sunday) to 7 with index 0 unused; with Monday (2)
            // first, i = 0 gives (1 % 7) + 1 = 2 and i = 6 gives (7 % 7) + 1 = 1, Sunday.
            JLabel label = new JLabel(weekdays[(calendar.getFirstDayOfWeek() - 1 + i) % 7 + 1], SwingConstants.CENTER);
            label.setFont(new Font("Tahoma", 1, 12));
            label.setBounds(10 + i * 50, 38, 45, 15);
            getContentPane().add(label);
        }

        // Six rows of seven day buttons; showMonth names them and hides those outside the month.
        for (int i = 0; i < 42; i++)
        {
            NamedButton slot = new NamedButton("");
            slot.setFont(font);
            // Slot i sits in column i % 7 and row i / 7: slot 9 is at x = 10 + 2 * 50 = 110, y =
            // 55 + 25 = 80.
            slot.setBounds(10 + (i % 7) * 50, 55 + (i / 7) * 25, 45, 23);
            dayButtons[i] = slot;
            getContentPane().add(slot);
            slot.addActionListener(this);
        }

        setResizable(false);
        setPreferredSize(new Dimension(380, 300));
        pack();
        setLocationRelativeTo(frame);
        setTitle("Date Chooser");
        showMonth();
    }

    private void initComponents()
    {
        prevButton = new JButton("<");
        nextButton = new JButton(">");
        monthLabel = new JLabel("", SwingConstants.CENTER);
        dateButton = new JButton();
        cancelButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(null);

        prevButton.setBounds(10, 8, 45, 23);
        prevButton.addActionListener(this);
        getContentPane().add(prevButton);

        monthLabel.setFont(new java.awt.Font("Tahoma", 1, 12));
        monthLabel.setBounds(60, 8, 250, 23);
        getContentPane().add(monthLabel);

        nextButton.setBounds(315, 8, 45, 23);
        nextButton.addActionListener(this);
        getContentPane().add(nextButton);

        dateButton.setBackground(new java.awt.Color(0, 204, 51));
        dateButton.setFont(new java.awt.Font("Serif", 1, 24));
        dateButton.addActionListener(this);
        getContentPane().add(dateButton);
        dateButton.setBounds(10, 210, 220, 40);

        cancelButton.setBackground(new java.awt.Color(255, 0, 0));
        cancelButton.setFont(new java.awt.Font("Tahoma", 1, 12));
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(this);
        getContentPane().add(cancelButton);
        cancelButton.setBounds(240, 210, 120, 40);
    }

    /** Names the day buttons for the month of calendar and shows the chosen date as YYYY-MM-DD. */
    private void showMonth()
    {
        GregorianCalendar first = (GregorianCalendar) calendar.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Empty slots before day 1: a month starting on Wednesday (4) with Monday (2) first gives
        // (4 - 2 + 7) % 7 = 2, so slot 2 holds day 1.
        int offset = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7;
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < 42; i++)
        {
            int day = i - offset + 1;
            // Slots before day 1 get zero or negative names, but they are hidden, so only names 01
            // up to the month's last day can be clicked.
            dayButtons[i].name = day < 10 ? "0" + day : "" + day;
            dayButtons[i].setVisible(day >= 1 && day <= days);
        }
        monthLabel.setText(new SimpleDateFormat("MMMM yyyy").format(calendar.getTime()));
        dateButton.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
        repaint();
    }

    public GregorianCalendar getDate()
    {
        // Returns the working clone, already changed by paging and day clicks whatever
        // showDateChooser returned, so callers check that result first.
        return calendar;
    }

    public int showDateChooser()
    {
        // Reset so a second showing counts as cancelled unless the date button is pressed again;
        // closing the window also leaves it false.
        ready = false;

        // The dialog is modal, so this call blocks until OK or Cancel disposes it.
        setVisible(true);

        if (ready) return OK_OPTION;
        return CANCEL_OPTION;
    }

    public void actionPerformed(ActionEvent evt)
    {
        if (evt.getSource() == dateButton)
        {
            ready = true;
            dispose();
        }
        else if (evt.getSource() == cancelButton)
        {
            dispose();
        }
        else if (evt.getSource() == prevButton)
        {
            // GregorianCalendar.add keeps the day inside the new month: 31 March minus one month
            // gives the last day of February.
            calendar.add(Calendar.MONTH, -1);
            showMonth();
        }
        else if (evt.getSource() == nextButton)
        {
            calendar.add(Calendar.MONTH, 1);
            showMonth();
        }
        else //day button
        {
            NamedButton button = (NamedButton)evt.getSource();
            // Only visible slots can be clicked, so parseInt sees 01 to 31; the leading zero
            // parses to the plain day.
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(button.name));
            showMonth();
        }
    }
}
