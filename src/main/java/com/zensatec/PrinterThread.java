/*
 * Runs a raw TCP print listener. Run starts a background thread that binds PRINTER_PORT, accepts
 * one connection at a time and passes each chunk read from it to the IPrinter. Stop sets the
 * shared volatile flag and closes the server socket that the thread published, so a blocked accept
 * fails and the thread leaves its loop. IsListening is static and tracks whether a bound listener
 * thread is running.
 */
package com.zensatec;

import android.os.RemoteException;

import com.zensatec.printing.IPrinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterThread {

    private static final String TAG = "PrinterThread";
    public final static int PRINTER_PORT = 9100;
    /**
     * Set true only after the port is bound, and set false when the thread ends, whatever the
     * reason.
     */
    public static boolean IsListening = false;
    private IPrinter printer;
    private volatile boolean stopped = false;
    /**
     * Published by the listener thread so that Stop, called from another thread, can close it; it
     * stays null until Run's thread has bound the port.
     */
    private volatile ServerSocket serverSocket;

    public PrinterThread(IPrinter printer) {
        this.printer = printer;
    }

    public void Stop() {
        stopped = true;
        // Closing the socket wakes a waiting accept, which then throws and ends the thread.
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void Run() {
        Thread th = new Thread() {
            @Override
            public void run() {

                // The sockets close however the loop ends, so the port is free again.
                try (ServerSocket listener = new ServerSocket(PRINTER_PORT)) {
                    serverSocket = listener;
                    InputStream is;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    IsListening = true;

                    while (true) {

                        // The flag is checked only between connections; a Stop that comes during
                        // accept is handled by the socket close instead.
                        if (stopped)
                            break;

                        byte[] buffer = new byte[16384];

                        // accept new connection
                        try (Socket connectionSocket = listener.accept()) {
                            is = connectionSocket.getInputStream();
                            byte[] data;

                            int bytesRead;
                            // A full 16384-byte read goes to Print as the buffer itself. A shorter
                            // read, e.g. 500 bytes, is copied through bos into a 500-byte array,
                            // so Print gets only the bytes that were read.
                            while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                                if (bytesRead == buffer.length) {
                                    printer.Print(buffer);
                                    continue;
                                }
                                bos.write(buffer, 0, bytesRead);
                                data = bos.toByteArray();
                                printer.Print(data);
                                bos.reset();
                            }
                        }
                    }
                } catch (IOException | RemoteException ex) {
                    ex.printStackTrace();
                }

                IsListening = false;

            }
        };

        th.start();


    }


}
