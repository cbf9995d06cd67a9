module garmevan.example/singbox-standin

go 1.19
