/*
 * Example of the library. Its methods call callTrap/returnTrap themselves,
 * where Reflex (not part of this project) would weave them in.
 * Run after the build: java -cp target/classes examples/Account.java
 */
import reflex.lib.pom.Category;
import reflex.lib.pom.POMScheduler;
import reflex.lib.pom.Request;
import reflex.lib.pom.RequestIterator;
import reflex.lib.pom.impl.lock.LockPOMMetaobject;

/**
 * An account supervised by a readers/writers policy: 8 threads deposit into
 * it at once, and no deposit is lost.
 * 
 */
public class Account {
    /**
     * ReadersWriters tells the two apart by the category name alone, so these names must stay
     * "read" and "write".
     */
    private static final Category READ = new Category("read");
    private static final Category WRITE = new Category("write");

    private final LockPOMMetaobject itsMetaobject;
    private int itsBalance = 0;

    public Account(LockPOMMetaobject aMetaobject) {
        itsMetaobject = aMetaobject;
    }

    public int balance() {
        itsMetaobject.callTrap(READ, "balance");
        try {
            return itsBalance;
        } finally {
            // Runs in finally so that the policy hears of the return even when the body throws;
            // otherwise the reader or writer count would never drop, and later calls would wait
            // forever.
            itsMetaobject.returnTrap();
        }
    }

    public void deposit(int aAmount) {
        itsMetaobject.callTrap(WRITE, "deposit");
        try {
            // This call is issued while the write runs, so it is nested and passes at once instead
            // of waiting behind its own caller.
            int theBalance = balance();
            // Widens the gap between reading and storing the balance, so any two deposits that
            // overlapped would lose one of them.
            Thread.yield();
            itsBalance = theBalance + aAmount;
        } finally {
            itsMetaobject.returnTrap();
        }
    }

    public static void main(String[] aArgs) throws InterruptedException {
        LockPOMMetaobject theMetaobject = new LockPOMMetaobject(new ReadersWriters());
        Account theAccount = new Account(theMetaobject);
        theMetaobject.addSupervisedObject(theAccount);
        Thread[] theThreads = new Thread[8];
        for (int i = 0; i < theThreads.length; i++) {
            theThreads[i] = new Thread(() -> {
                for (int j = 0; j < 1000; j++) {
                    theAccount.deposit(1);
                    theAccount.balance();
                }
            });
            theThreads[i].start();
        }
        for (Thread theThread : theThreads)
            theThread.join();
        // 8 threads times 1000 deposits of 1 gives 8000.
        System.out.println("balance= " + theAccount.balance());
        theMetaobject.monstats();
    }
}

/**
 * Reads run together, a write runs alone, first come first served: a
 * request that must wait holds back the ones behind it. A nested request
 * always passes.
 * 
 */
class ReadersWriters extends POMScheduler {
    private int itsReaders = 0;
    private boolean itsWriting = false;

    private static boolean isWrite(Request aRequest) {
        return "write".equals(aRequest.getCategory().getName());
    }

    @Override
    protected void schedule() {
        // Once one top-level request must wait, every later one waits too, so a steady stream of
        // reads cannot starve a write.
        boolean theHeld = false;
        RequestIterator theWaiting = iterator();
        while (theWaiting.hasNext()) {
            Request theRequest = theWaiting.next();
            // A nested request is never counted, because its parent already holds the object.
            if (theRequest.getParent() != null)
                execute(theRequest);
            else if (theHeld || itsWriting || (isWrite(theRequest) && itsReaders > 0))
                theHeld = true;
            else {
                if (isWrite(theRequest))
                    itsWriting = true;
                else
                    ++itsReaders;
                execute(theRequest);
            }
        }
    }

    @Override
    protected void leave(Request aRequest) {
        // Nested requests were never counted in schedule, so they must not be uncounted here.
        if (aRequest.getParent() != null)
            return;
        if (isWrite(aRequest))
            itsWriting = false;
        else
            --itsReaders;
    }
}
