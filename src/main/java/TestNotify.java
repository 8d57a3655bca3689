/*
 * Exercises the notification library with one producer and ten consumers. The producer thread
 * reads standard input byte by byte and sends each value as an event-code-1 message from a
 * DISK_CACHE source. Each consumer subscribes to DISK_CACHE for event code 1 and prints every
 * message it receives, prefixed by its own number. main only starts the threads and returns. The
 * consumer loops have no exit, so these non-daemon threads keep the JVM running.
 */
import java.io.IOException;

import org.dorterix.notify.Message;
import org.dorterix.notify.Receiver;
import org.dorterix.notify.Source;
import org.dorterix.notify.SourceType;
import org.dorterix.notify.Subscription;

public class TestNotify
{
  // reads keyboard input and sends each character as a disk cache message
  static class Producer extends Thread
  {
    // registered when the producer is made, before any consumer subscribes to it
    Source mySource = Source.register(SourceType.DISK_CACHE);

    @Override
    public void run()
    {
      try
      {
        System.out.println("starting notify library");
        System.out.println("please enter some text using keyboard");
        int ch = 0;
        do
        {
          try
          {
            // read gives a byte from 0 to 255, or -1 at end of input; the -1 is sent too before
            // the loop stops.
            ch = System.in.read();
            Message msg = new Message();
            msg.eventCode = 1;
            msg.data = new Object[1];
            // The int is boxed to an Integer, so consumers print its decimal value, not the
            // character.
            msg.data[0] = ch;
            mySource.send(msg);
          }
          catch(IOException exp)
          {
            exp.printStackTrace(System.out);
          }
        } while(ch != 0x1a && ch != -1); // stop on Ctrl-Z or end of input
      }
      catch (Exception exp)
      {
        exp.printStackTrace(System.out);
      }
    }
  }
  
  
  // subscribes to disk cache messages and prints the received characters
  static class Consumer extends Thread implements Receiver
  {
    public int threadNum = 0;

    @Override
    public void run()
    {
      try
      {
        int eventCode = 1;
        System.out.println("starting consumer thread ");
        // The int array filters the subscription to event code 1, the only code the producer
        // sends.
        Subscription subscription = Subscription.subscribe(SourceType.DISK_CACHE, new int[] { eventCode }, null);
        System.out.println("subscribed. now waiting messages");
        Message[] msgs = null;
        
        // The loop has no exit; only an exception ends a consumer.
        while(true)
        {
          msgs = subscription.getMessages();
          for(int i=0;i<msgs.length;i++)
          {
            System.out.print(Integer.toString(threadNum) + ": ");
            System.out.println(msgs[i].data[0].toString());
          }
        }
      }
      catch (Exception exp)
      {
        exp.printStackTrace(System.out);
      }
    }
    
    /**
     * Messages are taken by calling getMessages in run; this callback does nothing.
     */
    public void messageReceived(Message msg)
    {
    }
  }
  
  public static void main(String[] args)
  {
    System.out.println("now starting Producer");
    Thread producer = new Producer();
    producer.start();
    Consumer[] consumers = new Consumer[10];
    System.out.println("creating 10 consumer threads");
    for(int i=0;i<consumers.length; i++)
    {
      consumers[i] = new Consumer();
      // threadNum is set before start, so run prints the right number.
      consumers[i].threadNum = i;
      consumers[i].start();
    }
  }
}
