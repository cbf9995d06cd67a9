// Stand-in for the sing-box binary (libsingbox.so) that SingBoxRunner starts; it also stands in
// for the remote node. `run -c <config>` reads the config's first inbound (listen, listen_port)
// and serves HTTP CONNECT and plain HTTP proxy requests there by connecting to the target
// directly, printing one line per connection.
package main

import (
	"bufio"
	"encoding/json"
	"fmt"
	"io"
	"net"
	"net/http"
	"os"
	"strconv"
	"time"
)

type config struct {
	Inbounds []struct {
		Listen     string `json:"listen"`
		ListenPort int    `json:"listen_port"`
	} `json:"inbounds"`
}

func main() {
	if len(os.Args) < 4 || os.Args[1] != "run" || os.Args[2] != "-c" {
		fmt.Fprintln(os.Stderr, "usage: run -c <config file>")
		os.Exit(2)
	}
	data, err := os.ReadFile(os.Args[3])
	if err != nil {
		fmt.Fprintln(os.Stderr, "read config:", err)
		os.Exit(1)
	}
	var cfg config
	if err := json.Unmarshal(data, &cfg); err != nil || len(cfg.Inbounds) == 0 {
		fmt.Fprintln(os.Stderr, "bad config: no inbound", err)
		os.Exit(1)
	}
	in := cfg.Inbounds[0]
	addr := net.JoinHostPort(in.Listen, strconv.Itoa(in.ListenPort))
	ln, err := net.Listen("tcp", addr)
	if err != nil {
		fmt.Fprintln(os.Stderr, "listen:", err)
		os.Exit(1)
	}
	fmt.Println("inbound mixed listening on", addr)
	// The app's processes end with the app: stdin closes when the process that started this one is gone.
	go func() {
		io.Copy(io.Discard, os.Stdin)
		os.Exit(0)
	}()
	for {
		conn, err := ln.Accept()
		if err != nil {
			fmt.Fprintln(os.Stderr, "accept:", err)
			continue
		}
		go serve(conn)
	}
}

func serve(client net.Conn) {
	defer client.Close()
	reader := bufio.NewReader(client)
	req, err := http.ReadRequest(reader)
	if err != nil {
		return
	}
	if req.Method == http.MethodConnect {
		fmt.Println("CONNECT", req.Host)
		remote, err := net.DialTimeout("tcp", req.Host, 15*time.Second)
		if err != nil {
			io.WriteString(client, "HTTP/1.1 502 Bad Gateway\r\n\r\n")
			return
		}
		defer remote.Close()
		io.WriteString(client, "HTTP/1.1 200 Connection Established\r\n\r\n")
		relay(client, reader, remote)
		return
	}
	host := req.URL.Host
	if req.URL.Port() == "" {
		host = net.JoinHostPort(req.URL.Hostname(), "80")
	}
	fmt.Println(req.Method, req.URL.String())
	remote, err := net.DialTimeout("tcp", host, 15*time.Second)
	if err != nil {
		io.WriteString(client, "HTTP/1.1 502 Bad Gateway\r\n\r\n")
		return
	}
	defer remote.Close()
	req.Header.Del("Proxy-Connection")
	if err := req.Write(remote); err != nil {
		return
	}
	relay(client, reader, remote)
}

// relay copies both ways until the remote side is done.
func relay(client net.Conn, clientReader io.Reader, remote net.Conn) {
	go io.Copy(remote, clientReader)
	io.Copy(client, remote)
}
