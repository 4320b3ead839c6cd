#!/usr/bin/env bash
# Starts the local RabbitMQ (Debian's rabbitmq-server) and adds the AMQP user the tests log in with
# (AMQP_USER / AMQP_PASSWORD, default relaytest / relaytest-secret). Needs root.
set -euo pipefail
user=${AMQP_USER:-relaytest}
password=${AMQP_PASSWORD:-relaytest-secret}
rabbitmqctl -q status >/dev/null 2>&1 || service rabbitmq-server start
rabbitmqctl -q await_startup
rabbitmqctl -q add_user "$user" "$password" 2>/dev/null || rabbitmqctl -q change_password "$user" "$password"
rabbitmqctl -q set_permissions -p / "$user" '.*' '.*' '.*'
