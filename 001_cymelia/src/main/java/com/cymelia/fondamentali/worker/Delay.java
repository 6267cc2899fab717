/*
 * Runs a task once after a delay on the event dispatch thread using a non-repeating Swing Timer;
 * delay() creates and starts one in a single call.
 */
package com.cymelia.fondamentali.worker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class Delay implements ActionListener {

  private final Runnable task;
  private final Timer timer;

  public Delay(int ms, Runnable task) {
    this.task = task;
    timer = new Timer(ms, this);
    timer.setRepeats(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    task.run();
    // Stopping the timer after the task means start() can rearm it for another single run.
    timer.stop();
  }

  public void start() {
    timer.start();
  }

  public static void delay(int ms, Runnable task) {
    Delay delay = new Delay(ms, task);
    delay.start();
  }
}
