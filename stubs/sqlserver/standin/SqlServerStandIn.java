/*
 * Stand-in for SQL Server, for the app's tests and its start; it is not SQL Server. It listens on
 * 127.0.0.1 and speaks the part of TDS 7.1 that jTDS 1.3.1 sends for this app with its defaults (TDS 8.0,
 * no SSL, prepareSQL=3): the login, plain SQL batches, and prepared statements as sp_prepare and
 * sp_execute calls. Every statement runs in an in-memory H2 database in MSSQLServer mode, made from the
 * schema file when the stand-in starts, and comes back as rows, update counts or errors. It takes any
 * user and password.
 *
 * Usage: SqlServerStandIn PORT DATABASE SCHEMA_FILE
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerStandIn {
    private static final Driver H2 = org.h2.Driver.load();
    /** jTDS names the parameters of a prepared statement @P0, @P1, ... */
    private static final Pattern PARAMETER = Pattern.compile("@P(\\d+)");
    /** SQL_Latin1_General_CP1_CI_AS */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    private static final int MORE = 0x01, ERROR = 0x02, COUNT = 0x10, SELECT = 0xC1;

    private final Connection h2;
    private final String database;
    private final Map<Integer, String> prepared = new HashMap<>();
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();

    private interface Job {
        void run() throws Exception;
    }

    private SqlServerStandIn(Connection h2, String database) {
        this.h2 = h2;
        this.database = database;
    }

    public static void main(String[] args) throws Exception {
        int port = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("SQL Server stand-in: database " + args[1] + " on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /** Makes the database from the schema file and serves it on the port (0: a free one), which it returns. */
    public static int start(int port, String database, String schemaFile) throws IOException, SQLException {
        String url = "jdbc:h2:mem:" + database + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
        try (Connection h2 = H2.connect(url, new Properties()); Statement statement = h2.createStatement()) {
            statement.execute(new String(Files.readAllBytes(Paths.get(schemaFile)), StandardCharsets.UTF_8));
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        inBackground(() -> {
            while (true) {
                Socket client = server.accept();
                SqlServerStandIn session = new SqlServerStandIn(H2.connect(url, new Properties()), database);
                inBackground(() -> session.serve(client));
            }
        });
        return server.getLocalPort();
    }

    private static void inBackground(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // the client went away, or sent what this stand-in does not speak: the session ends
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket client) throws IOException, SQLException {
        try (Socket socket = client; Connection connection = h2) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[8];
            while (true) {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                do {
                    in.readFully(header);
                    byte[] data = new byte[((header[2] & 0xFF) << 8 | header[3] & 0xFF) - header.length];
                    in.readFully(data);
                    message.write(data);
                } while ((header[1] & 1) == 0);
                ByteBuffer request = ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                switch (header[0]) {
                    case 0x10:
                        login(request);
                        break;
                    case 0x01:
                        batch(readText(request, request.remaining() / 2));
                        break;
                    case 0x03:
                        remoteProcedureCall(request);
                        break;
                    // Any other packet type ends the session, including an attention packet that
                    // cancels a running query. SQL Server answers an attention with a DONE token
                    // marked as acknowledged.
                    default:
                        throw new IOException("packet type " + header[0] + " is not spoken here");
                }
                send(out);
            }
        }
    }

    private void login(ByteBuffer login) {
        login.position(login.getShort(68) & 0xFFFF);
        String requested = readText(login, login.getShort(70));
        if (!requested.isEmpty() && !requested.equalsIgnoreCase(database)) {
            writeError(4060, "Cannot open database \"" + requested + "\" requested by the login. The login failed.");
            writeDone(DONE, ERROR, 0, 0);
            return;
        }
        writeByte(0xE3); // ENVCHANGE: database
        writeShort(3 + 2 * (database.length() + "master".length()));
        writeByte(1);
        writeName(database);
        writeName("master");
        writeByte(0xE3); // ENVCHANGE: collation
        writeShort(3 + COLLATION.length);
        writeByte(7);
        writeByte(COLLATION.length);
        reply.writeBytes(COLLATION);
        writeByte(0);
        String product = "SQL Server stand-in";
        writeByte(0xAD); // LOGINACK: TDS 7.1, version 8.0.341
        writeShort(10 + 2 * product.length());
        writeByte(1);
        reply.writeBytes(new byte[] {0x71, 0, 0, 1});
        writeName(product);
        reply.writeBytes(new byte[] {8, 0, 1, 0x55});
        writeDone(DONE, 0, 0, 0);
    }

    /** A batch: jTDS's opening one holds a statement a line; the app's hold one statement. */
    private void batch(String sql) {
        // Each line runs as a statement of its own in this stub, whereas SQL Server compiles and
        // runs the whole batch as one.
        for (String line : sql.split("\r\n")) {
            if (line.isBlank()) {
                continue;
            }
            if (line.trim().toUpperCase().startsWith("SET ")) {
                writeDone(DONE, MORE, 0, 0); // jTDS's session options: H2's own defaults already match them
            } else {
                execute(line.replace("@@MAX_PRECISION", "38"), new ArrayList<>(), DONE);
            }
        }
        writeDone(DONE, 0, 0, 0);
    }

    private void remoteProcedureCall(ByteBuffer request) {
        int nameLength = request.getShort() & 0xFFFF;
        String procedure = nameLength == 0xFFFF
                ? Map.of(11, "sp_prepare", 12, "sp_execute").getOrDefault((int) request.getShort(), "?")
                : readText(request, nameLength);
        request.getShort(); // option flags
        List<Object> values = new ArrayList<>();
        while (request.hasRemaining()) {
            int nameBytes = 2 * (request.get() & 0xFF);
            request.position(request.position() + nameBytes + 1); // name and status
            values.add(readValue(request));
        }
        if (procedure.equals("sp_prepare")) { // @handle output, @params, @stmt, @options
            int handle = prepared.size() + 1;
            prepared.put(handle, (String) values.get(2));
            writeReturnStatus();
            writeByte(0xAC); // RETURNVALUE: @handle
            writeShort(0);
            writeName("");
            writeByte(1);
            writeInt(0);
            writeByte(0x26);
            writeByte(4);
            writeByte(4);
            writeInt(handle);
        } else if (procedure.equals("sp_execute") && prepared.containsKey(values.get(0))) {
            execute(prepared.get(values.get(0)), values.subList(1, values.size()), DONEINPROC);
            writeReturnStatus();
        } else {
            writeError(2812, "Could not find stored procedure or prepared statement '" + procedure + "'.");
        }
        writeDone(DONEPROC, 0, 0, 0);
    }

    private void execute(String sql, List<Object> values, int doneToken) {
        List<Integer> order = new ArrayList<>();
        Matcher parameter = PARAMETER.matcher(sql);
        while (parameter.find()) {
            order.add(Integer.parseInt(parameter.group(1)));
        }
        try (PreparedStatement statement = h2.prepareStatement(parameter.replaceAll("?"))) {
            for (int i = 0; i < order.size(); i++) {
                statement.setObject(i + 1, values.get(order.get(i)));
            }
            if (statement.execute()) {
                writeDone(doneToken, MORE | COUNT, SELECT, writeRows(statement.getResultSet()));
            } else {
                writeDone(doneToken, MORE | COUNT, 0, statement.getUpdateCount());
            }
        } catch (SQLException e) {
            // The number sent is H2's error code, not the SQL Server error number that jTDS would
            // get for the same failure.
            writeError(e.getErrorCode(), e.getMessage());
            writeDone(doneToken, MORE | ERROR, 0, 0);
        }
    }

    /** Integer columns go as INTN, all others as NVARCHAR text. */
    private int writeRows(ResultSet rows) throws SQLException {
        ResultSetMetaData meta = rows.getMetaData();
        int[] sizes = new int[meta.getColumnCount()];
        writeByte(0x81); // COLMETADATA
        writeShort(sizes.length);
        for (int c = 0; c < sizes.length; c++) {
            int type = meta.getColumnType(c + 1);
            // Only BIGINT keeps its width. SMALLINT and TINYINT go out as 4-byte INTN, and
            // booleans, dates and decimals go out as NVARCHAR text (a boolean reads TRUE or
            // FALSE). SQL Server sends each of these in its own type.
            sizes[c] = type == Types.BIGINT ? 8 : type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT ? 4 : 0;
            writeShort(0); // user type
            writeShort(1); // nullable
            if (sizes[c] > 0) {
                writeByte(0x26);
                writeByte(sizes[c]);
            } else {
                writeByte(0xE7);
                writeShort(8000);
                reply.writeBytes(COLLATION);
            }
            writeName(meta.getColumnLabel(c + 1));
        }
        int count = 0;
        for (; rows.next(); count++) {
            writeByte(0xD1); // ROW
            for (int c = 0; c < sizes.length; c++) {
                if (sizes[c] > 0) {
                    long value = rows.getLong(c + 1);
                    writeByte(rows.wasNull() ? 0 : sizes[c]);
                    if (!rows.wasNull()) {
                        writeInt((int) value);
                        if (sizes[c] == 8) {
                            writeInt((int) (value >> 32));
                        }
                    }
                } else {
                    String value = rows.getString(c + 1);
                    writeShort(value == null ? 0xFFFF : 2 * value.length());
                    if (value != null) {
                        writeText(value);
                    }
                }
            }
        }
        return count;
    }

    /** The parameter types that jTDS sends for the app's calls: INTN and NVARCHAR. */
    private static Object readValue(ByteBuffer request) {
        int type = request.get() & 0xFF;
        if (type == 0x26) {
            request.get(); // maximum length
            int length = request.get();
            return length == 0 ? null : length == 4 ? (Object) request.getInt() : (Object) request.getLong();
        }
        if (type == 0xE7) {
            request.position(request.position() + 2 + COLLATION.length); // maximum length, collation
            int length = request.getShort() & 0xFFFF;
            return length == 0xFFFF ? null : readText(request, length / 2);
        }
        throw new IllegalArgumentException("parameter type " + type + " is not spoken here");
    }

    private static String readText(ByteBuffer data, int characters) {
        byte[] bytes = new byte[2 * characters];
        data.get(bytes);
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    private void writeError(int number, String message) {
        writeByte(0xAA);
        writeShort(12 + 2 * message.length());
        writeInt(number);
        writeByte(1); // state
        writeByte(16); // severity
        writeShort(message.length());
        writeText(message);
        writeName(""); // server
        writeName(""); // procedure
        writeShort(1); // line
    }

    private void writeReturnStatus() {
        writeByte(0x79);
        writeInt(0);
    }

    private void writeDone(int token, int status, int operation, int count) {
        writeByte(token);
        writeShort(status);
        writeShort(operation);
        writeInt(count);
    }

    private void writeName(String name) {
        writeByte(name.length());
        writeText(name);
    }

    private void writeText(String text) {
        reply.writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
    }

    private void writeByte(int value) {
        reply.write(value);
    }

    private void writeShort(int value) {
        writeByte(value);
        writeByte(value >> 8);
    }

    private void writeInt(int value) {
        writeShort(value);
        writeShort(value >> 16);
    }

    /** The reply as packets of the server's type (4), the last one marked. */
    private void send(OutputStream out) throws IOException {
        byte[] data = reply.toByteArray();
        reply.reset();
        int offset = 0;
        do {
            int length = Math.min(4088, data.length - offset);
            int last = offset + length == data.length ? 1 : 0;
            out.write(new byte[] {4, (byte) last, (byte) ((length + 8) >> 8), (byte) (length + 8), 0, 0, 1, 0});
            out.write(data, offset, length);
            offset += length;
        } while (offset < data.length);
        out.flush();
    }
}
