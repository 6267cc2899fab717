/*
 * SwingWorker base that routes the outcome of background work to UI-thread callbacks. done()
 * unpacks get() into onDone, onCancelled or onError. process() sends each published chunk either
 * to the staged onProgress or to a subclass method annotated with @OnEvent whose single parameter
 * type matches the chunk. Background code reports through getProgressUpdater(), whose inner
 * updater sets the progress property, publishes a ProgressEvent, and throws
 * BetterCancelledException once the worker is cancelled. The no-argument cancel() is refused while
 * the worker is marked non-interruptible.
 */
package com.cymelia.fondamentali.worker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

public abstract class BetterSwingWorker<T> extends SwingWorker<T, Object> {

  /**
   * Thrown by the progress updater inside the background work after cancellation, so the work
   * stops at its next report; done() treats it as a cancellation.
   */
  public static class BetterCancelledException extends RuntimeException {
  }

  /**
   * Maps a chunk's class to its handler: filled at construction with declared parameter types, and
   * later with subtypes resolved by findOnEventMethod.
   */
  private final Map<Class, Method> processMethods = new HashMap<>();
  private final int stagesCount;
  private final int[] stagesRelativeWeights;
  private ProgressUpdater progressUpdater;

  /**
   * A single stage of weight 1.
   */
  public BetterSwingWorker() {
    this(1, 1);
  }

  public BetterSwingWorker(int stagesCount, int... stagesRelativeWeights) {
    this.stagesCount = stagesCount;
    this.stagesRelativeWeights = stagesRelativeWeights;
    progressUpdater = new ProgressUpdaterImpl(stagesCount, stagesRelativeWeights);

    // SwingWorker notifies its property listeners on the event dispatch thread, so onProgress(int)
    // runs there.
    addPropertyChangeListener(new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        if ("progress".equals(evt.getPropertyName())) {
          onProgress((int) evt.getNewValue());
        }
      }
    });

    //Search methods with OnEvent annotation
    for (Class<?> declaringClass = getClass(); declaringClass != null && declaringClass != BetterSwingWorker.class; declaringClass = declaringClass.getSuperclass()) {
    // Walks from the concrete class up to, but not including, this class; putIfAbsent keeps the
    // most derived handler for a parameter type, while two handlers for the same type in one class
    // win in unspecified order.
    for (Method method : declaringClass.getDeclaredMethods()) {
      if (method.isAnnotationPresent(OnEvent.class) && method.getParameterCount() == 1) {
        try {
          // If the security manager refuses access, the method is skipped, and a chunk of that
          // type later raises IllegalStateException.
          if (!method.isAccessible()) {
            method.setAccessible(true);
          }
          processMethods.putIfAbsent(method.getParameters()[0].getType(), method);
        } catch (SecurityException ex) {
        }
      }
    }
    }
  }

  /**
   * The updater's beginStage sets this back to true at the start of every stage.
   */
  private boolean interruptible = true;

  /**
   * Fires onInterruptibleChanged only on an actual change; when reached through the updater, this
   * runs on the background thread.
   */
  public void setInterruptible(boolean interruptible) {
    if (this.interruptible != interruptible) {
      this.interruptible = interruptible;
      onInterruptibleChanged(interruptible);
    }
  }

  protected void onInterruptibleChanged(boolean interruptible) {
  }

  /**
   * Cancels with interruption, but returns false without cancelling while not interruptible; the
   * inherited cancel(boolean) does not check this flag.
   */
  public boolean cancel() {
    if (interruptible) {
      return super.cancel(true);
    }
    return false;
  }

  /**
   * Starts the worker on a new thread named after the subclass, instead of going through
   * execute().
   */
  public final void executeInNewThread() {
    Thread thread = new Thread(this);
    thread.setName(getClass().getName());
    thread.start();
  }

  protected ProgressUpdater getProgressUpdater() {
    return progressUpdater;
  }

  /**
   * Immutable chunk that carries one staged progress report from the background thread to
   * process().
   */
  private static final class ProgressEvent {

    private final int totalProgress;
    private final int stageProgress;
    private final boolean indeterminate;
    private final int stageNumber;
    private final String stageName;
    private final String message;

    public ProgressEvent(int totalProgress, int stageProgress, boolean indeterminate, int stageNumber, String stageName, String message) {
      this.totalProgress = totalProgress;
      this.stageProgress = stageProgress;
      this.indeterminate = indeterminate;
      this.stageNumber = stageNumber;
      this.stageName = stageName;
      this.message = message;
    }

    public int getTotalProgress() {
      return totalProgress;
    }

    public int getStageProgress() {
      return stageProgress;
    }

    public boolean isIndeterminate() {
      return indeterminate;
    }

    public int getStageNumber() {
      return stageNumber;
    }

    public String getStageName() {
      return stageName;
    }

    public String getMessage() {
      return message;
    }

  }

  /**
   * Runs on the event dispatch thread once the work has ended, so get() returns at once. cancel()
   * surfaces as CancellationException, while a cancellation noticed by the updater arrives wrapped
   * in ExecutionException; checked causes are wrapped in a RuntimeException for onError.
   */
  @Override
  protected final void done() {
    try {
      T result = get();
      onDone(result);
    } catch (CancellationException ex) {
      onCancelled();
    } catch (ExecutionException ex) {
      Throwable cause = ex.getCause();
      if (cause instanceof BetterCancelledException) {
        onCancelled();
      } else if (cause instanceof RuntimeException) {
        onError((RuntimeException) cause);
      } else {
        onError(new RuntimeException(cause.getMessage(), cause));
      }
    } catch (InterruptedException ex) {
      // Interruption is only logged, and no callback runs.
      Logger.getLogger(BetterSwingWorker.class.getName()).log(Level.SEVERE, null, ex);
    } finally {
      // Replaces the used updater, whose stage index has advanced, with a fresh one built from the
      // same stage setup.
      progressUpdater = new ProgressUpdaterImpl(stagesCount, stagesRelativeWeights);
    }
  }

  /**
   * Runs on the event dispatch thread; SwingWorker may merge several publish calls into one batch.
   */
  @Override
  protected final void process(List<Object> chunks) {
    for (Object chunk : chunks) {
      processChunk(chunk);
    }
  }

  private void processChunk(Object chunk) {
    // Chunks still queued after cancellation are dropped without a callback.
    if (isCancelled()) {
      return;
    }

    if (chunk instanceof ProgressEvent) {
      ProgressEvent progressEvent = (ProgressEvent) chunk;
      onProgress(progressEvent.getTotalProgress(),
              progressEvent.getStageProgress(),
              progressEvent.isIndeterminate(),
              progressEvent.getStageNumber(),
              progressEvent.getStageName(),
              progressEvent.getMessage());
      return;
    }

    // Any chunk other than a ProgressEvent needs an @OnEvent handler for its class or a supertype.
    Class chunkClass = chunk.getClass();
    Method processMethod = findOnEventMethod(chunkClass);

    if (processMethod != null) {

      try {
        processMethod.invoke(this, chunk);
      } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
        // A handler's exception, wrapped in InvocationTargetException, is logged, and the rest of
        // the batch still runs.
        Logger.getLogger(BetterSwingWorker.class.getName()).log(Level.SEVERE, null, ex);
      }
    } else {
      // This propagates out of process(), so the remaining chunks in this batch are not handled.
      throw new IllegalStateException("No 'onEvent' method found for class " + chunk.getClass().getName()
              + " or the method is not public and java security manager prevented setting the accessible flag");
    }
  }

  /**
   * Recursive lookup: the exact class first, then the superclass, whose lookup also covers that
   * class's interfaces, then this class's own interfaces in declaration order. A hit found through
   * a parent is cached under the searched class; misses are not cached. Example: a handler for
   * Number resolves an Integer chunk through the superclass and caches Integer to that method.
   */
  private Method findOnEventMethod(Class searchClass) {
    if (searchClass == null) {
      return null;
    }
    if (processMethods.containsKey(searchClass)) {
      return processMethods.get(searchClass);
    }

    Method superclassMethod = findOnEventMethod(searchClass.getSuperclass());
    if (superclassMethod != null) {
      processMethods.put(searchClass, superclassMethod);
      return superclassMethod;
    }

    for (Class searchClassInterface : searchClass.getInterfaces()) {
      Method interfaceMethod = findOnEventMethod(searchClassInterface);
      if (interfaceMethod != null) {
        processMethods.put(searchClass, interfaceMethod);
        return interfaceMethod;
      }
    }

    return null;
  }

  /**
   * SwingWorker may coalesce progress property changes, so not every intermediate value reaches
   * this method.
   */
  protected void onProgress(int totalProgress) {
  }

  /**
   * beginStage and done report with an empty message, while setStageProgress may pass null.
   */
  protected void onProgress(int totalProgress, int stageProgress, boolean indeterminate, int stageNumber, String stageName, String message) {
  }

  protected abstract void onDone(T result);

  protected abstract void onError(RuntimeException error);

  protected abstract void onCancelled();

  /**
   * Marks a one-parameter method as the handler for published chunks of that parameter type or its
   * subtypes.
   */
  @Target(ElementType.METHOD)
  @Retention(RetentionPolicy.RUNTIME)
  public @interface OnEvent {

  }

  /**
   * An inner class, so it can call the worker's protected setProgress and publish from the
   * background thread.
   */
  private class ProgressUpdaterImpl extends AbstractProgressUpdater {

    public ProgressUpdaterImpl(int stagesCount, int... stagesRelativeWeights) {
      super(stagesCount, stagesRelativeWeights);
    }

    @Override
    protected void setProgress(int totalProgress, int stageProgress, boolean indeterminate, int stageNumber, String stageName, String message) {
      // SwingWorker.setProgress accepts only 0–100; totals from AbstractProgressUpdater are capped
      // at 100.
      BetterSwingWorker.this.setProgress(totalProgress);
      BetterSwingWorker.this.publish(new ProgressEvent(totalProgress, stageProgress, indeterminate, stageNumber, stageName, message));

      // Checked after publishing, so every progress call in the work doubles as a cancellation
      // point.
      if (BetterSwingWorker.this.isCancelled()) {
        throw new BetterCancelledException();
      }
    }

    @Override
    public void setInterruptible(boolean interruptible) {
      BetterSwingWorker.this.setInterruptible(interruptible);
    }

  }

}
