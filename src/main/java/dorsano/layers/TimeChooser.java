/*
 * Lets the user pick an hour and minute in a modal dialog of button grids, and reports whether the
 * choice was confirmed. showTimeChooser starts a background thread that blinks two star labels
 * every half second and writes the time onto the confirm button. That time is the chosen hour and
 * minute, plus the current seconds until a slot is clicked. Clicking hour or minute buttons sets
 * fields of a calendar that starts at the current time. The confirm button stores "HH:MM" in time
 * and closes the dialog, cancel just closes it, and both clear flagRun, which ends the thread's
 * loop.
 */
package dorsano.layers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class TimeChooser extends JDialog implements ActionListener, Runnable
{
    public static final int OK_OPTION = 1;
    public static final int CANCEL_OPTION = 2;
    
    private JLabel l_star1;
    private JLabel l_star2;
    private JButton cancelButton;
    private JButton timeButton;
    private JLabel jLabel1;
    private JLabel jLabel2;
    
    String time = "";
    JButton hourButtons[] = null;
    JButton minuteButtons[] = null;
    /**
     * Set only by the confirm button; showTimeChooser turns it into OK_OPTION once the modal
     * dialog closes.
     */
    boolean ready = false;
    boolean flagRun = true;
    /**
     * Once any slot is clicked, the blinking display drops the live seconds and shows only the
     * chosen hour and minute.
     */
    boolean flagChosing = false;
    
    Thread thread = null;
    GregorianCalendar calendar = null;
    Font font = null;
    
    public TimeChooser(Frame frame)
    {
        super(frame, true);
        hourButtons = new JButton[24];
        minuteButtons = new JButton[60];
        thread = new Thread(this);
        calendar = new GregorianCalendar();
        font = new Font("Dialog", Font.PLAIN, 11);
        int index = 0;
        // Two columns of twelve hours, 00 to 23, sit at x 10 and 60, and actionPerformed relies on
        // these x values being below 70 to tell hours from minutes.
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 12; j++)
            {
                NamedButton slot;
                String name = "" + index;
                if (index < 10) name = "0" + index;
                slot = new NamedButton(name);
                slot.setFont(font);
                slot.setBounds(10 + i * 50, 20 + j * 25, 45, 23);
                hourButtons[index++] = slot;
                add(slot);
                slot.addActionListener(this);
            }
        }
        
        index = 0;
        // Six columns of ten minutes, 00 to 59, are filled top to bottom starting at x 150, so
        // minute 37 sits in column j=3, row i=7.
        for (int j = 0; j < 6; j++)
        {
            for (int i = 0; i < 10; i++)
            {
                NamedButton slot;
                String name = "" + index;
                if (index < 10) name = "0" + index;
                slot = new NamedButton(name);
                slot.setFont(font);
                slot.setBounds(150 + j * 50, 20 + i * 25, 45, 23);
                minuteButtons[index++] = slot;
                add(slot);
                slot.addActionListener(this);
            }
        }
        
        initComponents();
        setResizable(false);
        cancelButton.addActionListener(this);
        timeButton.addActionListener(this);
        
        // Centers the dialog on the owner frame using its current size, then fixes the size at 460
        // by 350.
        setBounds((int)(
        frame.getLocation().getX() + frame.getWidth()/2 - getWidth()/2),
        (int)(frame.getLocation().getY() + frame.getHeight()/2 - getHeight()/2), 460, 350);
        setPreferredSize(new Dimension(460, 350));
        
        pack();
        setTitle("Time Chooser");
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        l_star1 = new JLabel();
        l_star2 = new JLabel();
        timeButton = new JButton();
        cancelButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(null);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 12));
        jLabel1.setText("Hours");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(40, 0, 36, 15);

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 12));
        jLabel2.setText("Minutes");
        getContentPane().add(jLabel2);
        jLabel2.setBounds(260, 0, 49, 15);

        l_star1.setFont(new java.awt.Font("Tahoma", 1, 18));
        l_star1.setText("*");
        getContentPane().add(l_star1);
        l_star1.setBounds(120, 110, 11, 22);

        l_star2.setFont(new java.awt.Font("Tahoma", 1, 18));
        l_star2.setText("*");
        getContentPane().add(l_star2);
        l_star2.setBounds(120, 170, 11, 22);

        timeButton.setBackground(new java.awt.Color(0, 204, 51));
        timeButton.setFont(new java.awt.Font("Serif", 1, 24));
        timeButton.setText("00:00:00");
        timeButton.addActionListener(new TimeChooserListener(this));
        getContentPane().add(timeButton);
        timeButton.setBounds(150, 280, 160, 40);

        cancelButton.setBackground(new java.awt.Color(255, 0, 0));
        cancelButton.setFont(new java.awt.Font("Tahoma", 1, 12));
        cancelButton.setText("Cancel");
        getContentPane().add(cancelButton);
        cancelButton.setBounds(320, 280, 120, 40);

        pack();
    }
    
    public String getTime()
    {
        return time;
    }
    
    public int showTimeChooser()
    {
        ready = false;
        // A Thread can be started only once, so a second call on the same chooser throws, which
        // makes the dialog single-use.
        thread.start();
        
        // The dialog is modal, so this blocks until confirm, cancel or a window close disposes it.
        // A window close leaves ready false and returns CANCEL_OPTION.
        setVisible(true);
        
        if (ready) return OK_OPTION;
        return CANCEL_OPTION;
    }
    
    public void actionPerformed(ActionEvent evt)
    {
        if (evt.getSource() == timeButton) 
        {
            flagRun = false;
            ready = true;
            // Keeps just "HH:MM", taken from calendar, so OK works before run()'s first tick too.
            time = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            dispose();
        }
        else if (evt.getSource() == cancelButton)
        {
            flagRun = false;
            dispose();
        }
        else //time slot button
        {
            NamedButton button = (NamedButton)evt.getSource();

            // Hour buttons sit at x 10 or 60 and minute buttons from x 150, so the x position
            // picks which calendar field the button's two-digit name sets.
            if (button.getX() < 70)
            {
                int h = Integer.parseInt(button.name);
                calendar.set(Calendar.HOUR_OF_DAY, h);
            }
            else
            {
                int m = Integer.parseInt(button.name);
                calendar.set(Calendar.MINUTE, m);
            }
            
            flagChosing = true;
        }
    }
    
    public void run()
    {
        boolean starsVisible = true;
        while (flagRun)
        {
            // The loop stops only after flagRun is cleared, and it updates the labels only while
            // the dialog is shown.
            try { Thread.sleep(500); } catch (Exception e) {}
            
            if (isVisible())
            {
                l_star1.setVisible(starsVisible);
                l_star2.setVisible(starsVisible);
                starsVisible = !starsVisible;

                GregorianCalendar now = new GregorianCalendar();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                // Seconds come from the current clock, not the calendar; for example, hour 7 and
                // minute 5 at 42 seconds shows 07:05:42, or 07:05 after a slot is clicked.
                int second = now.get(Calendar.SECOND);

                if (hour < 10)
                {
                    time = "0"+ hour;
                }
                else
                {
                    time = "" + hour;
                }

                if (minute < 10)
                {
                    time += ":0" + minute;
                }
                else
                {
                    time += ":" + minute;
                }

                if (!flagChosing)
                {
                    if (second < 10)
                    {
                        time += ":0" + second;
                    }
                    else
                    {
                        time += ":" + second;
                    }
                }
                timeButton.setText(time);
            }
        }
    }
}
