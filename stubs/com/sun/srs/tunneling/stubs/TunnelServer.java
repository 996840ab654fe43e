package com.sun.srs.tunneling.stubs;

import com.sun.srs.inca.INCA;
import com.sun.srs.inca.INCAUserInfo;
import com.sun.srs.inca.exceptions.INCANotAuthorizedException;
import com.sun.srs.inca.exceptions.notFound.INCAUserNotFoundException;
import com.sun.srs.tunneling.util.api.Conference;
import com.sun.srs.tunneling.util.api.JoinRequest;
import com.sun.srs.tunneling.util.api.Participant;
import com.sun.srs.tunneling.util.api.SharedValues;
import com.sun.srs.tunneling.util.api.TunnelMessage;
import com.sun.srs.tunneling.util.api.TunnelMessageHeader;
import com.sun.srs.tunneling.util.misc.ConnectionListenerMessageProcessorIF;
import com.sun.srs.tunneling.util.misc.InfraMessageTypes;
import com.sun.srs.tunneling.util.misc.TunnelMessageHandlerIF;
import com.sun.srs.tunneling.util.misc.TunnelMessageStreamDispatcher;
import com.sun.srs.tunneling.util.misc.TunnelServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for the SRS tunnel server, which cannot be had here. It speaks
 * the wire protocol as the client library writes and reads it: logins
 * checked through the INCA stand-in, conferences, invitation and rejoin
 * keys, join requests and their approval, leaving and termination, and the
 * relaying of application messages between participants. Log messages,
 * flagged messages and start-application requests are only printed:
 * commanding other machines is beyond a stand-in.
 *
 * Usage: TunnelServer -p port [-k keystore -w storepass [-t truststore]]
 * With -k it speaks SSL with the key store's key; with -t it also requires
 * client certificates that the trust store (same password) trusts.
 */
public class TunnelServer {

    private static final short SERVER = TunnelMessageHeader.DEST_SERVER;

    private ServerSocket serverSocket;
    private int nextConnectionNumber = 1;
    private int nextConferenceID = 1;
    private Map connections = new HashMap();   // Integer -> Client
    private Map conferences = new HashMap();   // Integer -> Conf
    private Map keys = new HashMap();          // String -> Key

    /** A conference with where each of its participants is reached. */
    private static class Conf {
        int id;
        String description;
        String applicationName;
        Date startTime = new Date();
        Date endTime;
        boolean terminated;
        String terminateMsg;
        short nextParticipantID = 1;
        Vector participants = new Vector();
        Map endpoints = new HashMap();         // Short -> Endpoint

        Conference snapshot() {
            return new Conference(description, applicationName, id, startTime, endTime,
                                  null, new Vector(participants), terminated, terminateMsg);
        }

        Participant find(int participantID) {
            for (Iterator i = participants.iterator(); i.hasNext();) {
                Participant p = (Participant) i.next();
                if (p.getParticipantID() == participantID) {
                    return p;
                }
            }
            return null;
        }

        void replace(Participant p) {
            participants.set(participants.indexOf(find(p.getParticipantID())), p);
        }
    }

    /** The connection and channel a participant's tunnel is on. */
    private static class Endpoint {
        Client client;
        int channel;

        Endpoint(Client client, int channel) {
            this.client = client;
            this.channel = channel;
        }
    }

    /** An invitation key (participantID -1) or a rejoin key. */
    private static class Key {
        int conferenceID;
        int participantID;
        long expires;

        Key(int conferenceID, int participantID, int timeToLive) {
            this.conferenceID = conferenceID;
            this.participantID = participantID;
            this.expires = System.currentTimeMillis() + timeToLive * 1000L;
        }
    }

    public TunnelServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /**
     * Accepts connections until the server socket is closed.
     */
    public void run() {
        while (true) {
            try {
                Socket s = serverSocket.accept();
                synchronized (this) {
                    Client c = new Client(nextConnectionNumber++, s);
                    connections.put(new Integer(c.number), c);
                    c.dispatcher.start();
                }
            } catch (IOException e) {
                if (serverSocket.isClosed()) {
                    return;
                }
                System.out.println("Accept failed: " + e);
            }
        }
    }

    /** One client connection, read by the project's stream dispatcher. */
    private class Client implements TunnelMessageHandlerIF, ConnectionListenerMessageProcessorIF {
        int number;
        Socket socket;
        OutputStream os;
        TunnelMessageStreamDispatcher dispatcher;
        boolean authenticated;

        Client(int number, Socket socket) throws IOException {
            this.number = number;
            this.socket = socket;
            this.os = new BufferedOutputStream(socket.getOutputStream(), 32768);
            dispatcher = new TunnelMessageStreamDispatcher(
                new BufferedInputStream(socket.getInputStream(), 32768), this);
            dispatcher.addHandler(this);
        }

        void send(TunnelMessage tm) {
            synchronized (os) {
                try {
                    tm.writeMessage(os);
                } catch (IOException e) {
                    System.out.println("Connection " + number + ": send failed: " + e);
                }
            }
        }

        public String getHandlerName() { return "TunnelServerStandIn"; }
        public short[] getHandlerMessageTypes() {
            return new short[] { TunnelMessageHeader.MESSAGETYPE_ALL };
        }
        public void startingUp() { }
        public void shuttingDown() { }
        public void connectionActivity() { }
        public void processMessage(TunnelMessage tm) { }

        public void connectionTerminated() {
            dropConnection(this);
        }

        public boolean handleMessage(short type, TunnelMessage tm) {
            try {
                handle(this, type, tm);
            } catch (Exception e) {
                System.out.println("Connection " + number + ": bad message of type " + type + ": " + e);
            }
            return true;
        }
    }

    private static TunnelMessage reply(short dest, int type, int channel, int conferenceID,
                                       ByteArrayOutputStream content) {
        TunnelMessage tm = new TunnelMessage(new TunnelMessageHeader(SERVER, dest, (short) type));
        tm.setChannel(channel);
        tm.setConferenceID(conferenceID);
        tm.setContentFromStream(content);
        return tm;
    }

    private void sendTo(Conf conf, short participantID, int type, ByteArrayOutputStream content) {
        Endpoint e = (Endpoint) conf.endpoints.get(new Short(participantID));
        if (e != null) {
            e.client.send(reply(participantID, type, e.channel, conf.id, content));
        }
    }

    /* Sends to every participant that has an endpoint, but the one given. */
    private void sendToAll(Conf conf, short except, int type, ByteArrayOutputStream content) {
        for (Iterator i = new Vector(conf.endpoints.keySet()).iterator(); i.hasNext();) {
            Short pid = (Short) i.next();
            if (pid.shortValue() != except) {
                sendTo(conf, pid.shortValue(), type, content);
            }
        }
    }

    private synchronized void handle(Client c, short type, TunnelMessage tm) throws Exception {
        TunnelMessageHeader h = tm.getHeader();
        int channel = h.getChannel();
        DataInputStream dis = tm.getContentAsDataInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (type == InfraMessageTypes.AUTH_TUNNEL_USER_REQ_LP
            || type == InfraMessageTypes.AUTH_TUNNEL_USER_REQ_TK) {
            login(c, type, channel, dis);
            return;
        }
        if (!c.authenticated) {
            System.out.println("Connection " + c.number + ": message of type " + type + " before login dropped");
            return;
        }
        if (type >= TunnelMessageHeader.MESSAGETYPE_APP) {
            relay(c, tm);
            return;
        }
        switch (type) {
        case InfraMessageTypes.TIMING_MSG: // back to the sender as it came
            c.send(tm);
            break;
        case InfraMessageTypes.START_TUNNELING_APP:
            System.out.println("Start application in conference " + dis.readInt() + ": srsID "
                + dis.readUTF() + ", package " + dis.readUTF() + ", command line " + dis.readUTF());
            break;
        case InfraMessageTypes.CREATE_CONFERENCE:
            createConference(c, channel, new ObjectInputStream(dis));
            break;
        case InfraMessageTypes.TERMINATE_CONFERENCE: {
            Conf conf = (Conf) conferences.get(new Integer(dis.readInt()));
            if (conf != null && !conf.terminated) {
                terminateConference(conf, dis.readUTF());
            }
            break;
        }
        case InfraMessageTypes.DUMP_CONFERENCE: {
            int inst = dis.readInt();
            Conf conf = (Conf) conferences.get(new Integer(dis.readInt()));
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeInt(inst);
            oos.writeObject(conf == null ? null : conf.snapshot());
            oos.flush();
            c.send(reply(h.getSource(), InfraMessageTypes.CONFERENCE_DUMP, channel, h.getConferenceID(),
                         baos));
            break;
        }
        case InfraMessageTypes.CREATE_INVITATION_KEY:
        case InfraMessageTypes.CREATE_INIT_REJOIN_KEY:
        case InfraMessageTypes.CREATE_PART_REJOIN_KEY: {
            int inst = dis.readInt();
            int ttl = dis.readInt();
            int conferenceID = dis.readInt();
            int participantID = dis.readInt();
            String key = UUID.randomUUID().toString();
            keys.put(key, new Key(conferenceID, participantID, ttl));
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(inst);
            dos.writeUTF(key);
            dos.flush();
            c.send(reply(h.getSource(), type + 1, channel, conferenceID, baos));
            break;
        }
        case InfraMessageTypes.REQUEST_JOIN:
            requestJoin(c, channel, new ObjectInputStream(dis));
            break;
        case InfraMessageTypes.JOIN_APPROVE_RESPONSE: {
            ObjectInputStream ois = new ObjectInputStream(dis);
            JoinRequest jr = (JoinRequest) ois.readObject();
            int response = ((Integer) ois.readObject()).intValue();
            Conf conf = (Conf) conferences.get(ois.readObject());
            Client joiner = (Client) connections.get(new Integer(jr.getConnectionNumber()));
            if (conf == null || joiner == null) {
                break;
            }
            Endpoint e = new Endpoint(joiner, jr.getChannelNumber());
            if (response != SharedValues.JOIN_APPROVED) {
                joinResponse(e, response, null, (short) -1);
                break;
            }
            if (conf.terminated) {
                joinResponse(e, SharedValues.JOIN_DENIED_NOCONFERENCE, null, (short) -1);
                break;
            }
            Participant p = new Participant(++conf.nextParticipantID, jr.getJoinersUniqueHostIdentifier(),
                jr.getUserLogin(), jr.getUserInfo(), false, jr.getIsTarget(),
                Participant.PARTICIPANT_STATE_ACTIVE, new Date(), null);
            conf.participants.add(p);
            join(conf, e, p);
            break;
        }
        case InfraMessageTypes.PARTICIPANT_LEAVING:
        case InfraMessageTypes.TERMINATE_PARTICIPANT: {
            Conf conf = (Conf) conferences.get(new Integer(dis.readInt()));
            if (conf != null) {
                leave(conf, (short) dis.readInt(), type == InfraMessageTypes.TERMINATE_PARTICIPANT);
            }
            break;
        }
        case InfraMessageTypes.LOG_CONFERENCE_MSG:
            System.out.println("Log message of conference " + dis.readInt() + ": " + dis.readUTF());
            break;
        default:
            System.out.println("Connection " + c.number + ": unknown message type " + type + " dropped");
            break;
        }
    }

    private void login(Client c, short type, int channel, DataInputStream dis) throws IOException {
        int inst = dis.readInt();
        Map result = new HashMap();
        String failure = null;
        int code = TunnelServiceException.AUTHENTICATION_FAILED;
        String srsId;
        if (type == InfraMessageTypes.AUTH_TUNNEL_USER_REQ_LP) {
            String login = dis.readUTF();
            String password = dis.readUTF();
            srsId = dis.readUTF();
            try {
                if (INCA.authenticate(login, password) == null) {
                    failure = "Invalid password for user " + login;
                } else {
                    INCAUserInfo ui = INCA.getUserInfo(login);
                    result.put("LOGIN_ID", login);
                    result.put("FULL_NAME", ui.getName());
                    result.put("FIRST_NAME", ui.getFirstName());
                    result.put("LAST_NAME", ui.getLastName());
                    result.put("EMAIL", ui.getEmail());
                    result.put("COMPANY", ui.getCompany());
                    result.put("PHONE_NUMBER", ui.getPhoneNumber());
                }
            } catch (INCAUserNotFoundException e) {
                failure = "Unknown user " + login;
            } catch (INCANotAuthorizedException e) {
                failure = "The account of user " + login + " is embargoed";
                code = TunnelServiceException.EMBARGOED_ERROR;
            }
        } else {
            Key key = (Key) keys.get(dis.readUTF());
            srsId = dis.readUTF();
            if (key == null || key.participantID != -1 || key.expires < System.currentTimeMillis()) {
                failure = "Login token failed to validate";
                code = TunnelServiceException.TOKEN_VALIDATION_ERROR;
            }
        }
        result.put("INFRA_USER_OK", Boolean.valueOf(failure == null));
        if (failure != null) {
            result.put("INFRA_USER_MSG", failure);
            result.put("INFRA_USER_CODE", new Integer(code));
        }
        c.authenticated = (failure == null);
        System.out.println("Connection " + c.number + ": login from srsId " + srsId + " "
            + (c.authenticated ? "accepted" : "refused: " + failure));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeInt(inst);
        oos.writeObject(result);
        oos.flush();
        c.send(reply(TunnelMessageHeader.DEST_UNKNOWN, InfraMessageTypes.AUTH_TUNNEL_USER_RES, channel, -1,
                     baos));
    }

    private void createConference(Client c, int channel, ObjectInputStream ois) throws Exception {
        Conf conf = new Conf();
        conf.id = nextConferenceID++;
        conf.description = ois.readUTF();
        conf.applicationName = ois.readUTF();
        String login = ois.readUTF();
        Map userInfo = (Map) ois.readObject();
        String hostID = ois.readUTF();
        boolean isTarget = ois.readBoolean();
        conf.participants.add(new Participant(conf.nextParticipantID, hostID, login, userInfo, true,
            isTarget, Participant.PARTICIPANT_STATE_ACTIVE, new Date(), null));
        conf.endpoints.put(new Short(conf.nextParticipantID), new Endpoint(c, channel));
        conferences.put(new Integer(conf.id), conf);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeInt(conf.nextParticipantID);
        oos.writeObject(conf.snapshot());
        oos.flush();
        sendTo(conf, conf.nextParticipantID, InfraMessageTypes.CONFERENCE_CREATED, baos);
    }

    private void requestJoin(Client c, int channel, ObjectInputStream ois) throws Exception {
        String keyString = ois.readUTF();
        String applicationName = ois.readUTF();
        String login = ois.readUTF();
        Map userInfo = (Map) ois.readObject();
        String hostID = ois.readUTF();
        boolean isTarget = ois.readBoolean();
        Endpoint e = new Endpoint(c, channel);

        Key key = (Key) keys.get(keyString);
        Conf conf = (key == null) ? null : (Conf) conferences.get(new Integer(key.conferenceID));
        if (key == null || key.expires < System.currentTimeMillis()) {
            joinResponse(e, SharedValues.JOIN_DENIED_BADKEY, null, (short) -1);
        } else if (conf == null || conf.terminated) {
            joinResponse(e, SharedValues.JOIN_DENIED_NOCONFERENCE, null, (short) -1);
        } else if (!conf.applicationName.equals(applicationName)) {
            joinResponse(e, SharedValues.JOIN_DENIED_WRONGAPP, null, (short) -1);
        } else if (key.participantID != -1) {
            // A rejoin key: the same participant comes back without approval
            Participant old = conf.find(key.participantID);
            Participant p = new Participant(old.getParticipantID(), hostID, login, userInfo,
                old.isInitiator(), isTarget, Participant.PARTICIPANT_STATE_ACTIVE, new Date(), null);
            conf.replace(p);
            join(conf, e, p);
        } else {
            JoinRequest jr = new JoinRequest(c.number, channel, login, userInfo, hostID, keyString, isTarget);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(jr);
            oos.flush();
            sendTo(conf, TunnelMessageHeader.DEST_INITIATOR, InfraMessageTypes.REQUEST_JOIN_APPROVE, baos);
        }
    }

    /* Gives the joiner its participant ID and tells the others. */
    private void join(Conf conf, Endpoint e, Participant p) throws IOException {
        conf.endpoints.put(new Short(p.getParticipantID()), e);
        joinResponse(e, SharedValues.JOIN_APPROVED, conf, p.getParticipantID());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(p);
        oos.flush();
        sendToAll(conf, p.getParticipantID(), InfraMessageTypes.PARTICIPANT_JOINED, baos);
    }

    private void joinResponse(Endpoint e, int response, Conf conf, short participantID) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeInt(response);
        oos.writeInt(conf == null ? -1 : conf.id);
        oos.writeInt(participantID);
        if (conf != null) {
            oos.writeObject(conf.snapshot());
        }
        oos.flush();
        e.client.send(reply(participantID, InfraMessageTypes.JOIN_RESPONSE, e.channel,
                            conf == null ? -1 : conf.id, baos));
    }

    /* Tells everyone still connected, the leaver included, then forgets the leaver's endpoint. */
    private void leave(Conf conf, short participantID, boolean terminated) throws IOException {
        Participant old = conf.find(participantID);
        if (old == null || !old.isActive()) {
            return;
        }
        Participant p = new Participant(participantID, old.getUniqueHostIdentifier(), old.getUserLogin(),
            old.getUserInfo(), old.isInitiator(), old.isTarget(),
            terminated ? Participant.PARTICIPANT_STATE_TERMINATED : Participant.PARTICIPANT_STATE_LEFT_CONFERENCE,
            old.getJoinTime(), new Date());
        conf.replace(p);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(p);
        oos.writeObject(Boolean.valueOf(terminated));
        oos.flush();
        sendToAll(conf, (short) 0, InfraMessageTypes.PARTICIPANT_LEFT, baos);
        conf.endpoints.remove(new Short(participantID));
    }

    private void terminateConference(Conf conf, String reason) throws IOException {
        conf.terminated = true;
        conf.terminateMsg = reason;
        conf.endTime = new Date();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(reason);
        dos.flush();
        sendToAll(conf, (short) 0, InfraMessageTypes.CONFERENCE_TERMINATED, baos);
        conf.endpoints.clear();
    }

    /* Relays an application message, each receiver getting it on its own channel. */
    private void relay(Client c, TunnelMessage tm) {
        TunnelMessageHeader h = tm.getHeader();
        Conf conf = (Conf) conferences.get(new Integer(h.getConferenceID()));
        Endpoint from = (conf == null) ? null : (Endpoint) conf.endpoints.get(new Short(h.getSource()));
        if (from == null || from.client != c || from.channel != h.getChannel()) {
            System.out.println("Connection " + c.number + ": message from outside the conference dropped");
            return;
        }
        if ((h.getFlags() & TunnelMessageHeader.FLAGS_LOG) != 0) {
            System.out.println("Logged message in conference " + conf.id + " from participant "
                + h.getSource() + " to " + h.getDestination() + ": " + tm.getContentLength() + " bytes");
        }
        for (Iterator i = new Vector(conf.endpoints.keySet()).iterator(); i.hasNext();) {
            Short pid = (Short) i.next();
            boolean wanted = (h.getDestination() == TunnelMessageHeader.DEST_ALL)
                ? pid.shortValue() != h.getSource() : pid.shortValue() == h.getDestination();
            if (wanted) {
                Endpoint to = (Endpoint) conf.endpoints.get(pid);
                TunnelMessageHeader th = new TunnelMessageHeader(h.getSource(), h.getDestination(),
                    h.getType(), h.getFlags());
                th.setChannel(to.channel);
                th.setConferenceID(conf.id);
                to.client.send(new TunnelMessage(th, tm.getContent()));
            }
        }
    }

    /* A closed connection: its participants leave, and its initiators end their conferences. */
    private synchronized void dropConnection(Client c) {
        if (connections.remove(new Integer(c.number)) == null) {
            return;
        }
        System.out.println("Connection " + c.number + " closed");
        try {
            c.socket.close();
            for (Iterator i = conferences.values().iterator(); i.hasNext();) {
                Conf conf = (Conf) i.next();
                for (Iterator j = new Vector(conf.endpoints.keySet()).iterator(); j.hasNext();) {
                    Short pid = (Short) j.next();
                    Endpoint e = (Endpoint) conf.endpoints.get(pid);
                    if (e == null || e.client != c) {
                        continue;
                    }
                    conf.endpoints.remove(pid);
                    if (pid.shortValue() == TunnelMessageHeader.DEST_INITIATOR) {
                        terminateConference(conf, "The initiator's connection closed");
                    } else {
                        leave(conf, pid.shortValue(), false);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("Connection " + c.number + ": " + e);
        }
    }

    private static ServerSocket createServerSocket(int port, String keyStore, String password,
                                                   String trustStore) throws Exception {
        if (keyStore == null) {
            return new ServerSocket(port);
        }
        char[] pass = password.toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadStore(keyStore, pass), pass);
        TrustManagerFactory tmf = null;
        if (trustStore != null) {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(loadStore(trustStore, pass));
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
        SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port);
        ss.setNeedClientAuth(trustStore != null);
        return ss;
    }

    private static KeyStore loadStore(String file, char[] pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(file);
        try {
            ks.load(in, pass);
        } finally {
            in.close();
        }
        return ks;
    }

    public static void main(String[] argv) throws Exception {
        Map args = new HashMap();
        for (int i = 0; i + 1 < argv.length; i += 2) {
            args.put(argv[i], argv[i + 1]);
        }
        if (!args.containsKey("-p") || (args.containsKey("-k") && !args.containsKey("-w"))) {
            System.out.println("Usage: TunnelServer -p port [-k keystore -w storepass [-t truststore]]");
            System.exit(-1);
        }
        int port = Integer.parseInt((String) args.get("-p"));
        ServerSocket ss = createServerSocket(port, (String) args.get("-k"), (String) args.get("-w"),
                                             (String) args.get("-t"));
        System.out.println("Tunnel server stand-in listening on port " + port
            + (args.containsKey("-k") ? " (SSL)" : ""));
        new TunnelServer(ss).run();
    }
}
