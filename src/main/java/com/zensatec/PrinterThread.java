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
    public static boolean IsListening = false;
    private IPrinter printer;
    private boolean stopped = false;

    public PrinterThread(IPrinter printer) {
        this.printer = printer;
    }

    public void Stop() {
        stopped = true;
    }

    public void Run() {
        Thread th = new Thread() {
            @Override
            public void run() {

                try {
                    ServerSocket listener = new ServerSocket(PRINTER_PORT);
                    InputStream is;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    IsListening = true;

                    while (true) {

                        if (stopped)
                            break;

                        byte[] buffer = new byte[16384];

                        // accept new connection
                        Socket connectionSocket = listener.accept();
                        is = connectionSocket.getInputStream();
                        byte[] data;

                        int bytesRead;
                        while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                            if (bytesRead == 16384) {
                                printer.Print(buffer);
                                continue;
                            }
                            bos.write(buffer, 0, bytesRead);
                            data = bos.toByteArray();
                            printer.Print(data);
                            bos.reset();
                        }

                        connectionSocket.close();
                    }

                    listener.close();
                } catch (IOException | RemoteException ex) {
                    ex.printStackTrace();
                }

                IsListening = false;

            }
        };

        th.start();


    }


}
