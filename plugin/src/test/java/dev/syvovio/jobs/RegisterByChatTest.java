package dev.syvovio.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvovio.ServerHarness;

import org.junit.jupiter.api.Test;

class RegisterByChatTest extends ServerHarness {

    @Test
    void registersFreesAndOffersTheTour() throws Exception {
        start();
        registerByChat("Alex", "10.0.0.5", "Secret-Pass-91");
        assertTrue(plugin().accountRepository().findByNameKey("alex").isPresent());
        assertTrue(plugin().authService().isAuthenticated(player("Alex").getUniqueId()));
        await("Alex", "tour");
    }
}
