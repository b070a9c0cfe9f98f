package dev.syvovio.listener;

import dev.syvovio.tour.TourService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/** Ends the guided tour of a player who leaves, so no beat is scheduled for them any more. */
public final class TourListener implements Listener {

    private final TourService tours;

    public TourListener(TourService tours) {
        this.tours = tours;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        tours.stop(event.getPlayer().getUniqueId());
    }
}
