/*
 * Describes a print transport for one printer whose jobs go to a server endpoint. It keeps the
 * profile and token so createTransport can build a TeamprinterTransport from them.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.Profile;
import com.torrofen.printservice.core.transport.TeamprinterTransport;
import com.torrofen.printservice.core.transport.Transport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TransportTypeTeamprinter extends TransportType {
    private String token;
    private Profile profile;

    public TransportTypeTeamprinter(Profile profile, String token) {
        // The superclass gets the printer id and a job endpoint built as the base path, then the
        // id, then /job.
        super(profile.getPrinterId(), "https://print-server.example/api/printer/" + profile.getPrinterId() + "/job");
        name = "teamprinter";
        this.token = token;
        this.profile = profile;
    }

    private void readObject(java.io.ObjectInputStream in)
            throws ClassNotFoundException, IOException {
        in.defaultReadObject();
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(profile.toString());
    }

    @Override
    public Transport createTransport() {
        // Each call builds a new transport and hands it the base path without the id, together
        // with the token and profile.
        return new TeamprinterTransport(id, "https://print-server.example/api/printer/", token, profile);
    }
}
